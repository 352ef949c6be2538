/*
 * Adds helpers to any AppCompatActivity for focusing an edit field with the soft keyboard, routing
 * a detail screen either into the host's detail pane or into a new activity, showing modal
 * dialogs, and launching viewer or e-mail intents for files. Every dialog is built with
 * ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder, and each button callback receives
 * either nothing, the text typed into an EditText, or the checked list position. The detail
 * helpers only use the pane when the receiver is an ActivityFragmentHost with a detail frame and
 * the caller is its master list. The scope property at the end gets a CoroutineScope from a
 * ViewModel scoped to the activity, so launched work ends when that ViewModel is cleared.
 */
package cz.zalnevia.magent.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.arglSqlid
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.fragment.FragmentBase

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Focuses the field at once, but selection and the keyboard wait 50 ms on the shared handler. A
 * null receiver still gets focus and selection, only without the keyboard.
 */
fun AppCompatActivity?.setFocusWithKeyboard(focused: EditText, selectAll: Boolean = true) {
    focused.requestFocus()
    // klávesnice se zobrazí se zpožděním
    FragmentBase.handler.postDelayed(Runnable {
        // Runs inside the delayed runnable, so the selection covers text that was set before the
        // post.
        if (selectAll) focused.selectAll()
        if (this != null) {
            // The activity is needed only to reach the input method service.
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT)
        }
    }, 50)
}

/**
 * On any other activity this does nothing.
 */
fun AppCompatActivity.refreshDetailFragment() {
    if (this is ActivityFragmentHost) refreshDetailFragment()
}

/**
 * Wraps the row id under the "sqlite_rowid" key and takes the full routing path below.
 */
fun AppCompatActivity.navigateToDetail(fragment: FragmentBase<*>, cls: Class<*>, sqlid: Long) {
    navigateToDetail(fragment, cls, Bundle().apply { putLong("sqlite_rowid", sqlid) })
}

/**
 * Reuses the detail pane only when every condition holds: the host has a detail frame, the row id
 * is positive, and the caller is the master list with a visible, selectable detail. In every other
 * case the detail opens as a new activity. For example, a row id of 0, or a phone layout without a
 * detail frame, always launches a new activity.
 */
fun AppCompatActivity.navigateToDetail(fromFragment: FragmentBase<*>, clsDetail: Class<*>, argsDetail: Bundle) {
    if (this is ActivityFragmentHost && mFrameDetail != null && argsDetail.arglSqlid > 0) {
        this.masterList?.also { masterList ->
            if (masterList == fromFragment && masterList.isDetailVisible && masterList.isDetailSelectable()) { // volá hlavní seznam s viditelným detailem
                // When setDetailFragment returns false, the detail fragment is kept and only given
                // the new arguments. In either case nothing more runs, so no activity is started.
                if (!setDetailFragment(true, clsDetail, argsDetail)) updateDetail(argsDetail)
                return
            }
        }
        // detail stejné třídy se odebere, otevře se v nové aktivitě
        mFragmentDetail?.also { if (it::class.java == clsDetail) removeDetailFragment() }
    }
    // Reached also when the receiver is not an ActivityFragmentHost. Before this, an open detail
    // of the same class is removed from the pane, so the same record is not shown twice.
    ActivityFragmentHost.startActivity(this, clsDetail, argsDetail)
}

/**
 * Unlike navigateToDetail, it has no fallback: if there is no detail frame or the caller is not
 * the master list, nothing happens. No row id check is made, so an empty Bundle is accepted.
 */
fun AppCompatActivity.setDetail(fromFragment: Fragment, clsDetail: Class<*>, argsDetail: Bundle = Bundle()) {
    if (this is ActivityFragmentHost && mFrameDetail != null) this.masterList?.also { if (it == fromFragment) if (!setDetailFragment(true, clsDetail, argsDetail)) updateDetail(argsDetail) }
}

/**
 * A MAgentException supplies its own title; any other exception gets a fixed generic title. Both
 * cases use the exception message as the body.
 */
fun AppCompatActivity.error(ex: Exception) {
    if (ex is MAgentException) messageOk(ex.title, ex.message) else messageOk("Chyba aplikace", ex.message)
}

/**
 * btnText needs at least three entries: 0 is neutral, 1 negative, 2 positive. The handler gets
 * that array index, not the DialogInterface button constant, so pressing the positive button calls
 * handler(2).
 */
fun AppCompatActivity.message3Btn(btnText: Array<String>, title: String, msg: String?, handler: (int: Int) -> Unit) = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this).setTitle(title)
        .setMessage(msg).setNeutralButton(btnText[0]) { di, i -> handler(0) }.setNegativeButton(btnText[1]) { di, i -> handler(1) }
        .setPositiveButton(btnText[2]) { di, i -> handler(2) }.create().show()

/**
 * The handler is optional and runs only on OK. Dismissing the dialog another way calls nothing.
 */
fun AppCompatActivity.messageOk(title: String?, msg: String?, handler: (() -> Unit)? = null) = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this).setTitle(title)
        .setMessage(msg).setPositiveButton(R.string.ok) { di, i -> handler?.invoke() }.create().show()

/**
 * handlerOk is the trailing lambda, so a caller can pass only the OK action. Cancel may be null.
 */
fun AppCompatActivity.messageOkCancel(title: String, msg: String?, handlerCancel: (() -> Unit)? = null, handlerOk: () -> Unit) = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this).setTitle(title)
        .setMessage(msg).setNegativeButton(R.string.cancel) { di, i -> handlerCancel?.invoke() }.setPositiveButton(R.string.ok) { di, i -> handlerOk() }.create().show()

/**
 * Same layout as messageOkCancel, with yes/no captions. Only handlerYes is required.
 */
fun AppCompatActivity.messageYesNo(title: String, msg: String?, handlerNo: (() -> Unit)? = null, handlerYes: () -> Unit) = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this).setTitle(title)
        .setMessage(msg).setNegativeButton(R.string.no) { di, i -> handlerNo?.invoke() }.setPositiveButton(R.string.yes) { di, i -> handlerYes() }.create().show()

/**
 * Cancel sits on the neutral button, so three handlers map to neutral, negative and positive.
 */
fun AppCompatActivity.messageYesNoCancel(title: String, msg: String?, handlerNo: (() -> Unit)? = null, handlerCancel: (() -> Unit)? = null, handlerYes: () -> Unit) = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this).setTitle(title)
        .setMessage(msg).setNeutralButton(R.string.cancel) { di, i -> handlerCancel?.invoke() }.setNegativeButton(R.string.no) { di, i -> handlerNo?.invoke() }
        .setPositiveButton(R.string.yes) { di, i -> handlerYes() }.create().show()

/**
 * The choice listener is null, so tapping an item only checks it. The position is read from the
 * list view when a button is pressed, and it can be -1 if checkedItem was -1 and nothing was
 * chosen.
 */
fun AppCompatActivity.singleListOkCancel(title: String, items: ArrayList<String>, checkedItem: Int, handlerCancel: ((Int) -> Unit)? = null, handlerYes: (Int) -> Unit) = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this).setTitle(title)
        .setSingleChoiceItems(items.toTypedArray(), checkedItem, null).setNegativeButton(R.string.cancel) { di, i -> handlerCancel?.invoke((di as AlertDialog).listView.checkedItemPosition) }
        .setPositiveButton(R.string.ok) { di, i -> handlerYes((di as AlertDialog).listView.checkedItemPosition) }.create().show()

/**
 * Same as the ArrayList overload, but the array is passed through without copying to a new one.
 */
fun AppCompatActivity.singleListOkCancel(title: String, items: Array<String>, checkedItem: Int, handlerCancel: ((Int) -> Unit)? = null, handlerYes: (Int) -> Unit) = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this).setTitle(title)
        .setSingleChoiceItems(items, checkedItem, null).setNegativeButton(R.string.cancel) { di, i -> handlerCancel?.invoke((di as AlertDialog).listView.checkedItemPosition) }
        .setPositiveButton(R.string.ok) { di, i -> handlerYes((di as AlertDialog).listView.checkedItemPosition) }.create().show()

/**
 * Builds a full-width EditText as the dialog's only view. Both buttons pass its current text, so
 * Cancel can also see what was typed.
 */
fun AppCompatActivity.editBoxOkCancel(title: String, defaultText: String? = null, hint: String? = null, okText: String? = null, handlerCancel: ((String) -> Unit)? = null, handlerYes: (String) -> Unit) {
    val text = EditText(this)
    text.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    // A default text takes precedence; the hint is set only when there is no default.
    if (defaultText != null) text.setText(defaultText) else if (hint != null) text.hint = hint
    val builder = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this).setTitle(title).setView(text).setNegativeButton(R.string.cancel) { di, i -> handlerCancel?.invoke(text.text.toString()) }
    // A custom okText replaces the standard OK caption but keeps the same handler.
    if (okText == null) builder.setPositiveButton(R.string.ok) { di, i -> handlerYes(text.text.toString()) } else builder.setPositiveButton(okText) { di, i -> handlerYes(text.text.toString()) }
    builder.create().show()
}

/**
 * Same as editBoxOkCancel, but the field takes signed decimal numbers and its text is centred.
 * Handlers still receive a String, which may be empty and which the caller must parse.
 */
fun AppCompatActivity.editBoxDecimalNumberOkCancel(title: String, defaultText: String? = null, hint: String? = null, okText: String? = null, handlerCancel: ((String) -> Unit)? = null, handlerOk: (String) -> Unit) {
    val text = EditText(this)
    text.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL
    text.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    text.gravity = Gravity.CENTER_HORIZONTAL
    // This combined value is the input type the field ends up with.
    text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
    if (defaultText != null) text.setText(defaultText) else if (hint != null) text.hint = hint
    val builder = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this).setTitle(title).setView(text).setNegativeButton(R.string.cancel) { di, i -> handlerCancel?.invoke(text.text.toString()) }
    if (okText == null) builder.setPositiveButton(R.string.ok) { di, i -> handlerOk(text.text.toString()) } else builder.setPositiveButton(okText) { di, i -> handlerOk(text.text.toString()) }
    builder.create().show()
}

/**
 * Adds a neutral button to the numeric edit box, and after showing the dialog it selects the text
 * and opens the keyboard.
 */
fun AppCompatActivity.editBoxDecimalNumberSelectedNeutralOkCancel(title: String, defaultText: String? = null, hint: String? = null, okText: String? = null, neutralText: String, handlerCancel: ((String) -> Unit)?, handlerNeutral: (String) -> Unit, handlerOk: (String) -> Unit) {
    val editText = EditText(this)
    editText.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL
    editText.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    editText.gravity = Gravity.CENTER_HORIZONTAL
    editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
    if (defaultText != null) editText.setText(defaultText) else if (hint != null) editText.hint = hint
    // Cancel is optional, while neutral and OK handlers are required. All three receive the
    // current text.
    val builder = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this).setTitle(title).setView(editText).setNegativeButton(R.string.cancel) { _, _ -> handlerCancel?.invoke(editText.text.toString()) }
    builder.setNeutralButton(neutralText) { _, _ -> handlerNeutral(editText.text.toString()) }
    if (okText == null) builder.setPositiveButton(R.string.ok) { _, _ -> handlerOk(editText.text.toString()) } else builder.setPositiveButton(okText) { _, _ -> handlerOk(editText.text.toString()) }
    builder.create().show()
    // text se označí a klávesnice se zobrazí až po otevření dialogu
    FragmentBase.handler.postDelayed(Runnable { setFocusWithKeyboard(editText, true) }, 420)
}

/**
 * Like editBoxDecimalNumberSelectedNeutralOkCancel, but without the delayed select-all and
 * keyboard step.
 */
fun AppCompatActivity.editBoxDecimalNumberNeutralOkCancel(title: String, defaultText: String? = null, hint: String? = null, okText: String? = null, neutralText: String, handlerCancel: ((String) -> Unit)?, handlerNeutral: (String) -> Unit, handlerOk: (String) -> Unit) {
    val text = EditText(this)
    text.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL
    text.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    text.gravity = Gravity.CENTER_HORIZONTAL
    text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
    if (defaultText != null) text.setText(defaultText) else if (hint != null) text.hint = hint
    val builder = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this).setTitle(title).setView(text).setNegativeButton(R.string.cancel) { di, i -> handlerCancel?.invoke(text.text.toString()) }
    builder.setNeutralButton(neutralText) { di, i -> handlerNeutral(text.text.toString()) }
    if (okText == null) builder.setPositiveButton(R.string.ok) { di, i -> handlerOk(text.text.toString()) } else builder.setPositiveButton(okText) { di, i -> handlerOk(text.text.toString()) }
    builder.create().show()
}

/**
 * The authority must match a FileProvider declared for the app. getUriForFile throws for a file
 * outside its configured paths, and nothing here catches that.
 */
fun AppCompatActivity.startActivityForView(file: File, mime: String) {
    val u: Uri = FileProvider.getUriForFile(this, "cz.zalnevia.magent", file)
    startActivityForView(u, mime)
}

/**
 * The read grant lets the receiving app open a content URI it has no permission for. If no app
 * handles the type, startActivity throws and this method does not catch it.
 */
fun AppCompatActivity.startActivityForView(uri: Uri, mime: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(uri, mime)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(intent)
}

/**
 * Returns null once the chooser intent is started, or the caught exception after logging it, so
 * callers check the result instead of catching. Only URI creation and startActivity are inside the
 * try.
 */
fun AppCompatActivity.startActivityForEmail(file: File, subject: String, body: String, to: String?, cc: String? = null): Exception? {
    val ACTION_MAIL_SEND = Intent.ACTION_SEND
    val TYPE_MAIL = "text/html"
    val intent = Intent(ACTION_MAIL_SEND)
    intent.type = TYPE_MAIL
    // Recipients are optional. A null address leaves out the extra, and a non-null one is wrapped
    // in a one-element array as the extra requires.
    to?.also { intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to)) }
    cc?.also { intent.putExtra(Intent.EXTRA_CC, arrayOf(cc)) }
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    // The body is passed as styled text converted from HTML, matching the text/html type.
    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body))
    return try {
        val u: Uri = FileProvider.getUriForFile(this, "cz.zalnevia.magent", file)
        intent.putExtra(Intent.EXTRA_STREAM, u)
        startActivity(intent)
        null
    } catch (e: Exception) {
        LOG.e(this, e)
        e
    }
}

/**
 * Starts the host activity itself through the same launcher the detail navigation uses, with no
 * detail class.
 */
fun AppCompatActivity.startMain() = ActivityFragmentHost.startActivity(this, ActivityFragmentHost::class.java)

// pomocný
val AppCompatActivity.scope: CoroutineScope
    get() = ViewModelProvider(this).get(AppCompatActivityViewModel::class.java).viewModelScope
