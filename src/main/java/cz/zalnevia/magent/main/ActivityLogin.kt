package cz.zalnevia.magent.main

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.R
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.sql.execOnWriterWithProgressAndTransaction
import cz.zalnevia.magent.user.DaoUser

/**
 * Login of the agent: picks a tblUser row, checks its password and stores its agenda (aid, uid,
 * cost centre, aid list, user type) through Db.setAgenda.
 */
class ActivityLogin : AppCompatActivity()
{
    // UserUID and Name of every tblUser row, in the order shown in the spinner.
    private val users by lazy { EntityQuery.from("tblUser").orderBy(DaoUser.Name).selectStringArrays(DaoUser.UserUID, DaoUser.Name) }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        setTheme(MAgentApp.THEME)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_constr)
        setTitle(R.string.login_text)

        findViewById<TextView>(R.id.version)?.text = Config.APPLICATION_VERSION
        val textName = findViewById<Spinner>(R.id.textName)
        val textPassword = findViewById<EditText>(R.id.textPassword)

        // A user without a name is listed under its UserUID.
        textName.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                users.map { ifnull(it[1], it[0]) })
        // The last agenda is preselected when its user is still in the table.
        users.indexOfFirst { it[0] == Db.uid }.let { if (it >= 0) textName.setSelection(it) }

        findViewById<Button>(R.id.login).setOnClickListener {
            val idx = textName.selectedItemPosition
            if (idx < 0) return@setOnClickListener
            val user = DaoUser.forUserUID(ifnull(users[idx][0])) ?: return@setOnClickListener
            login(user, textPassword.text.toString())
        }
    }

    /**
     * The password typed is compared as the MD5 hex of its text with tblUser.Password. A wrong
     * password leaves the agenda unchanged.
     */
    private fun login(user: DaoUser, password: String)
    {
        if (!Config.fDoNotCheckPassword && !MAgentApp.getMD5(password).equals(user.mPassword, ignoreCase = true)) {
            Toast.makeText(this, "Chybné heslo", Toast.LENGTH_LONG).show()
            return
        }

        Db.setAgenda(ifnull(user.mUserAID), ifnull(user.mUserUID), user.mIDCCenter, user.aidList, user.userType)
        // The settings of the new agenda are loaded now that Db.aid and Db.uid point at it; the
        // collation columns may be filled in, so it runs on the writer behind a progress dialog.
        execOnWriterWithProgressAndTransaction<Unit>("Inicializace metadat...", finalizer = { finish() }) {
            Config.initMetaData()
        }
    }

    companion object
    {
        fun startActivity(activity: AppCompatActivity)
        {
            activity.startActivity(Intent(activity, ActivityLogin::class.java))
        }
    }
}
