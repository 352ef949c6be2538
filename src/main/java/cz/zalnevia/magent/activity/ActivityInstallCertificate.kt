/*
 * Handles certificate actions by the suffix of the launching intent's action. A suffix ending
 * "INSTALL_SSL_CERTIFICATE" installs every bundled asset under "root" through the system KeyChain
 * and closes. Every other action needs write access to external storage first. After that, an
 * action ending "INSTALL_PG_CERTIFICATE" copies the "eet" assets to Downloads, and all remaining
 * actions go straight to the private key chooser, which stores the chosen alias in Cfg. When the
 * permission has to be requested, onRequestPermissionsResult repeats this action handling.
 */
package cz.zalnevia.magent.activity

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.security.KeyChain

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.legacy.app.ActivityCompat

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.asset.AssetHelper
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp

import java.io.File

class ActivityInstallCertificate : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        setTheme(MAgentApp.THEME)
        super.onCreate(savedInstanceState)

        val permissions = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The SSL install needs no storage permission. For the other actions, when the permission
        // has to be requested, onRequestPermissionsResult runs the action handling instead of the
        // code below.
        if (intent.action?.endsWith("INSTALL_SSL_CERTIFICATE") != true
            && ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 42)
            return
        }

        val action = intent.action
        // A missing action returns without finishing, so the activity stays open and empty.
        action ?: return
        when {
            action.endsWith("INSTALL_SSL_CERTIFICATE") -> {
                installCertificatesFromAssetPath(this, "root")
                finish()
                return
            }
            action.endsWith("INSTALL_PG_CERTIFICATE") -> copyCertificate(this, "eet")
        }
        choosePrivateKeys()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        val action = intent.action
        // Other request codes fall through to the superclass only. The grant results are not read
        // here.
        if (action != null && requestCode == 42) {
            when {
                action.endsWith("INSTALL_SSL_CERTIFICATE") -> {
                    installCertificatesFromAssetPath(this, "root")
                    finish()
                }
                else -> {
                    if (action.endsWith("INSTALL_PG_CERTIFICATE")) copyCertificate(this, "eet")
                    choosePrivateKeys()
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun choosePrivateKeys() {
        val activity = this
        // The callback closes the activity. It saves the alias under "eet_cert_alias" only when
        // one was picked; a cancelled chooser passes null and leaves the stored value unchanged.
        KeyChain.choosePrivateKeyAlias(this, {
            activity.finish()
            val value = it
            if (value != null) {
                Cfg.putString("eet_cert_alias", value)
            }
        }, null, null, null, 0, null)
    }

    companion object
    {
        // Each file in the asset folder becomes its own install intent, named by its file name, so
        // three files open three system install screens. Any exception, including a null folder
        // listing, is logged and skips the remaining files.
        fun installCertificatesFromAssetPath(context: Context, path: String)
        {
            try
            {
                val list = context.assets.list(path)
                for (filename in list!!)
                {
                    val certificateBytes = AssetHelper.getAsByteArray(context, "$path/$filename")
                    val intent = KeyChain.createInstallIntent()
                        .putExtra(KeyChain.EXTRA_CERTIFICATE, certificateBytes)
                        .putExtra(KeyChain.EXTRA_NAME, filename)
                    context.startActivity(intent)
                }
            }
            catch (e: Exception)
            {
                LOG.e(this, e)
            }
        }

        fun copyCertificate(context: Context, path: String)
        {
            try
            {
                val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // The short-circuit calls mkdirs only when the directory is missing, and the
                // result is ignored.
                downloads.exists() || downloads.mkdirs()
                for (filename in context.assets.list(path)!!)
                {
                    val toFile = File(downloads, filename)
                    // Each asset keeps its file name in Downloads.
                    AssetHelper.copyToFile(context, "$path/$filename", toFile)
                }
            }
            catch (e: Exception)
            {
                LOG.e(this, e)
            }
        }
    }
}
