/*
 * Shows a dialog where the user types a name or an ICO and picks one of two web searches. Each
 * button stores a URL and an XmlParser in the Worker held as mData, then reloads. The Worker
 * clears its CompanyDirectory, fetches the XML through WebClient and lets the parser add
 * CompanyInfo rows. ClientAdapter lists those rows, and a long press turns the chosen row into a
 * new DaoClient or opens the client that already has that ICO.
 */
package cz.zalnevia.magent.ares

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.client.FragmentClientEdit
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.dialog.DialogFragmentRecyclerViewBase
import cz.zalnevia.magent.dialog.DialogUtils
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.sync.WebClient
import cz.zalnevia.magent.sync.XmlParser
import java.io.InputStream
import java.net.URLEncoder

class DialogAddClientFromInternet : DialogFragmentRecyclerViewBase<DialogAddClientFromInternet.Worker>() {
    lateinit var mName: EditText
    lateinit var mIco: EditText

    override var mRowLayoutRes: Int = R.layout.dialog_add_client_card
    override var mLayoutRes: Int = R.layout.dialog_add_client
    override var mfRecyclerItemClickListener: Boolean = true

    /**
     * Reads rows and their count from mData's CompanyDirectory, so what it shows is whatever the
     * last Worker run filled in.
     */
    override var mAdapter: RecyclerView.Adapter<*> = ClientAdapter()

    override var mDataClass: Class<Worker>? = Worker::class.java

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base class returns a nullable view; this asserts it exists before the input fields
        // are looked up.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        mName = view.findViewById<View>(R.id.name) as EditText
        mIco = view.findViewById<View>(R.id.ico) as EditText
        DialogUtils.setRectangle(this, mView, 0.95f, 0.95f)
        mView.findViewById<Button>(R.id.btnCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        mView.findViewById<Button>(R.id.btnAres).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val name: String = mName.text.toString()
                val ico = mIco.text.toString()
                // The first search needs an ICO, so an empty field stops here with an alert and no
                // request is made.
                if (isnull(ico)) {
                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                        .setTitle("Musíte vyplnit ičo")
                        .setNegativeButton(android.R.string.ok, null).create().show()
                    return
                }
                // The ICO is URL-encoded as UTF-8 before it is appended as a query parameter.
                mData.mUrl = "https://wwwinfo.mfcr.cz/cgi-bin/ares/darv_bas.cgi?ico=" + URLEncoder.encode(ico, "UTF-8")
                // The base parse runs first. If the expected response node is missing, false is
                // returned. At most one record is added, and only when its ICO text equals the
                // requested ico ignoring case. Otherwise true is returned with an empty list.
                mData.mParser = object : XmlParser() {
                    override fun parse(input: InputStream): Boolean {
                        if (super.parse(input)) {
                            val node = mDocument.getNode("Ares_Odpovedi/Odpoved/VBAS") ?: return false
                            val text = node.getText("ICO")
                            // keep only the record matching the requested ICO
                            if (ico.equals(text, ignoreCase = true)) {
                                val o = CompanyDirectory.CompanyInfo()
                                o.mIco = text
                                o.mDate = node.getText("DV")
                                // mZnacka joins three registry fields with spaces, and a missing
                                // field still leaves its separators in place.
                                o.mZnacka =
                                    node.getText("RRZ/ZU/KZU") + " " + node.getText("RRZ/ZU/NZU") + " " + node.getText(
                                        "PF/NPF"
                                    )
                                o.mDic = node.getText("DIC")
                                o.mName = node.getText("OF")
                                o.mUlice = node.getText("AA/NU")
                                o.mCisloPopisne = node.getText("AA/CD")
                                o.mMesto = node.getText("AA/N")
                                o.mPsc = node.getText("AA/PSC")
                                // Adds to the Worker's directory, which doInBackground cleared
                                // just before this request.
                                this@DialogAddClientFromInternet.mData.mCompanyDirectory.add(o)
                            }
                        }
                        return true
                    }
                }
                // Runs only after mUrl and mParser are assigned, since Worker reads both as
                // lateinit properties.
                reloadContent {}
            }
        })
        mView.findViewById<Button>(R.id.btnJustice).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val name: String = mName.text.toString()
                val ico = mIco.text.toString()
                // The second search accepts either field but refuses when both are empty.
                if (isnull(name) && isnull(ico)) {
                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                        .setTitle("Není vyplněný žádný dotaz")
                        .setMessage("Musíte vyplnit název nebo ičo")
                        .setNegativeButton(android.R.string.ok, null).create().show()
                    return
                }
                // Name wins when both are filled; name "Alfa" with ico "123" sends "Alfa".
                val q = if (isnull(name)) ico else name
                mData.mUrl = "https://or.justice.cz/ias/ui/rejstrik-dotaz?dotaz=" + URLEncoder.encode(q, "UTF-8")
                // XmlJusticeParser is handed the same list the adapter reads, so its results
                // appear in the dialog.
                mData.mParser = XmlJusticeParser(mData.mCompanyDirectory)
                reloadContent {}
            }
        })
        return view
    }

    override fun onItemLongPress(childView: View, position: Int) {
        // A null entry at this position makes the long press do nothing.
        val info = mData.mCompanyDirectory.get(position)
        info?.let {
            // An existing client with the same ICO offers three choices: create a new one anyway,
            // open the existing one, or cancel. Each choice dismisses the dialog.
            val client = DaoClient.forIco(it.mIco)
            if (client != null) {
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                    .setTitle("Firma s ico:' " + info.mIco + "' již existuje")
                    .setMessage("Chcete použít:\n'" + client.mIDClient + " " + client.mName + "\n " + client.mStreet + " \n " + client.mCity + "' ")
                    .setPositiveButton("Založit nového") { dialog, which ->
                        creatNewClientAndOpenIt(info)
                        dismiss()
                    }
                    .setNegativeButton("Otevřít stávajícího") { dialog, which ->
                        FragmentClientEdit.open(appCompatActivity, client.mSqlid, false)
                        dismiss()
                    }
                    .setNeutralButton("Zrušit") { dialog, which ->
                        dismiss()
                    }.create().show()
                return
            }
            // No match was found, so the user confirms before the company is added as a new
            // client.
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                .setTitle("Vybrali jste: " + info.mName)
                .setMessage("Firma bude přidána do seznam zákazníků. Pokračovat?")
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { dialog, which ->
                    creatNewClientAndOpenIt(info)
                    dismiss()
                }
                .create().show()
        }
    }

    /**
     * The order matters: fields are copied, the id is initialised from mArgs, and the record is
     * inserted. Only then is mSqlid read to open the edit screen in new mode.
     */
    fun creatNewClientAndOpenIt(info: CompanyDirectory.CompanyInfo) {
        val client = DaoClient()
        info.assignTo(client)
        client.initId(mArgs)
        client.insert()
        FragmentClientEdit.open(appCompatActivity, client.mSqlid, true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // Stops a stray tap outside from discarding the search results.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    inner class ClientAdapter : RecyclerView.Adapter<ClientViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClientViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(mRowLayoutRes, parent, false)
            return ClientViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: ClientViewHolder, position: Int) {
            // mData.get delegates to Worker.get, which indexes the same CompanyDirectory that
            // getItemCount measures.
            viewHolder.bindTo(mData.get(position))
        }

        override fun getItemCount() = mData.mCompanyDirectory.size
    }

    inner class ClientViewHolder(mLayout: View) : RecyclerView.ViewHolder(mLayout) {

        var mTextIco: TextView
        var mTextName: TextView
        var mTextSpis: TextView
        var mTextDatum: TextView
        var mLayout: View = mLayout
        var mCompanyInfo: CompanyDirectory.CompanyInfo? = null
        var mTextAddress: TextView

        init {
            mTextIco = mLayout.findViewById<View>(R.id.ico) as TextView
            mTextName = mLayout.findViewById<View>(R.id.name) as TextView
            mTextSpis = mLayout.findViewById<View>(R.id.spis) as TextView
            mTextDatum = mLayout.findViewById<View>(R.id.datum) as TextView
            mTextAddress = mLayout.findViewById<View>(R.id.address) as TextView
        }

        /**
         * The !! means a null entry in the directory throws here when its row is bound.
         */
        fun bindTo(ci: CompanyDirectory.CompanyInfo?) {
            mCompanyInfo = ci
            mTextName.text = ci!!.mName
            mTextIco.text = ci.mIco
            mTextSpis.text = ci.mZnacka
            mTextDatum.text = ci.mDate
            mTextAddress.text = ci.address
        }
    }

    /**
     * Holds the request URL, the parser and the result list shared between the background run and
     * the adapter.
     */
    class Worker : MATask() {
        /**
         * Passed unchanged to WebClient.executeGet as its timeout.
         */
        var mTimeout = 5
        var mCompanyDirectory = CompanyDirectory()
        operator fun get(i: Int) = mCompanyDirectory.get(i)
        /**
         * Clearing first keeps results from an earlier search out of the new list. Any exception
         * from the request or parser is swallowed, leaving whatever was added so far. The method
         * always returns null.
         */
        override suspend fun doInBackground(): MATaskState? {
            try {
                mCompanyDirectory.clear()
                WebClient.executeGet(mUrl, mTimeout, mParser)
            } catch (e: Exception) {
                MAgentApp.nop()
            }
            return null
        }

        lateinit var mUrl: String
        lateinit var mParser: XmlParser

    }
}
