/*
 * Alert dialog builder that inflates the signature layout and gives it a minimum size of 60% width
 * and 90% height of the activity's visible window. It keeps the root view and the SignatureView
 * for callers.
 */
package cz.zalnevia.magent.dialog

import android.app.AlertDialog
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.R
import cz.zalnevia.magent.widget.SignatureView

class DialogSignature(appCompatActivity: AppCompatActivity, title: String)
                : AlertDialog.Builder(appCompatActivity) {

    var mContainer: View
    val mSignatureView: SignatureView

    init {
        setTitle(title)
        val root = appCompatActivity.layoutInflater.inflate(R.layout.dialog_signature, null)
        setView(root)
        DialogUtils.setRectangle(appCompatActivity.window, root, 0.6f, 0.9f)
        mSignatureView = root.findViewById<View>(R.id.signature) as SignatureView
        mContainer = root
    }
}
