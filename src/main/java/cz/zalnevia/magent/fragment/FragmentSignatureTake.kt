package cz.zalnevia.magent.fragment

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ActivityResultReceiver
import cz.zalnevia.magent.order.Signature
import cz.zalnevia.magent.sql.MADataSetLiveData
import cz.zalnevia.magent.widget.SignatureView
import java.io.File
import java.io.FileOutputStream

/**
 * Signature pad on its own screen. "Uložit" writes the drawing to the file named in the
 * arguments (format and quality from Signature) and returns RESULT_OK; "Smazat" clears the pad.
 */
class FragmentSignatureTake : FragmentBase<MADataSetLiveData>(R.layout.dialog_signature)
{
    companion object
    {
        const val ARGS_SIGNATURE_PATH = "signature_path"

        // The result comes to receiver.onResult with requestCode; completion is handed on to it.
        @JvmStatic
        fun startPicker(activity: AppCompatActivity, path: String, receiver: ActivityResultReceiver, requestCode: Int, completion: (() -> Unit)?)
        {
            val args = Bundle()
            args.putString(ARGS_SIGNATURE_PATH, path)
            ActivityFragmentHost.startActivityForReceiver(activity, ActivityFragmentHost.getIntent(activity, FragmentSignatureTake::class.java, args), requestCode, receiver, completion)
        }
    }

    override val isDetailVisible = false

    override var mDataClass = MADataSetLiveData::class.java

    lateinit var mSignatureView: SignatureView

    init
    {
        mTitle = "Podpis"
        commands(Command(12, "Uložit", MenuItem.SHOW_AS_ACTION_ALWAYS) { _, _ -> save(); true },
                 Command(13, "Smazat", MenuItem.SHOW_AS_ACTION_ALWAYS) { _, _ -> mSignatureView.clear(); true })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        mSignatureView = view.findViewById(R.id.signature)
    }

    // An empty pad saves nothing and the screen stays open.
    private fun save()
    {
        if (mSignatureView.isEmpty)
            return
        val file = File(mArgs.getString(ARGS_SIGNATURE_PATH)!!)
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { out ->
            mSignatureView.getBitmap().compress(Signature.compressionFormat, Signature.compressionQuality, out)
        }
        appCompatActivity.setResult(Activity.RESULT_OK)
        appCompatActivity.finish()
    }
}
