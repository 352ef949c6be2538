/*
 * Shows, as a grid of thumbnails, the photos recorded for one client visit, and optionally one
 * research, and lets the user add or delete them. Photos live as files under the external sync
 * path and as rows in tblPhoto. A file is listed only when both the row and the file exist. New
 * photos come from the camera or by copying a gallery image; each gets a fresh timestamp name in
 * mPictureName before launch, and that name must survive until onResult inserts the row. Deletion
 * runs through a multi-choice action mode that removes the file and its rows, then reloads the
 * grid when the mode ends.
 */
package cz.zalnevia.magent.visit

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import androidx.core.content.FileProvider
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder
import cz.zalnevia.magent.activity.ActivityResultReceiver
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.FILE
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.sql.SQLiteDateTime
import java.io.File

@Suppress("RedundantCompanionReference")
class FragmentDetailPhoto : FragmentData(), ActivityResultReceiver, AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {
    protected var mIDClient: String? = null
    protected var mIDVisit: String? = null
    protected var mIDResearch: String? = null
    /**
     * True only when tblPhoto has an IDResearch column and the argument holds a value; it selects
     * both the query filter in reloadContent and whether insertPictureToTable writes IDResearch.
     */
    protected var mfResearchValid: Boolean = false
    /**
     * Set in onCreate as <sync path>/<PHOTO>/<client id>, so getOutputMediaFileUri and onResult
     * must not run before onCreate.
     */
    protected lateinit var mPath: File

    /**
     * Only set and passed as EXTRA_OUTPUT; the result handler finds the file by mPictureName
     * instead.
     */
    protected var mFileUri: Uri? = null

    /**
     * Builds the next picture file name from the current timestamp, creates the client directory
     * if needed and returns a FileProvider content URI for that file. mPictureName is overwritten
     * before the directory check, so it changes even when null is returned after the error dialog.
     */
    protected fun getOutputMediaFileUri(): Uri? {
        mPictureName = SQLiteDateTime.stripFmt(SQLiteDateTime.nowISOString()) + ".jpg"

        if (!mPath.exists() && !mPath.mkdirs()) {
            val builder = MyAlertDialogLockedOrientationBuilder(appCompatActivity).setTitle("Nelze vytvořit cestu")
            builder.setMessage(mPath.parent + ".\nCesty na externí kartě je třeba vytvořit ve správci souborů.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            return null
        }

        val mediaFile = File(mPath, mPictureName)
        return FileProvider.getUriForFile(appCompatActivity, "cz.zalnevia.magent", mediaFile)
    }

    /**
     * Carries the file name from launching the camera or gallery to onResult; onSaveInstanceState
     * keeps it across recreation of the fragment while the other activity is open.
     */
    protected var mPictureName: String? = null
    companion object {
        /**
         * Thumbnail cell size in pixels, also the target size for the decode sample size in
         * getView.
         */
        private val PICTURE_WIDTH = 400
        private val PICTURE_HEIGHT = 400
        private val PICTURE_NAME = "picture_name"
    }

    internal lateinit var mGridView: GridView

    internal val permissions = arrayOf(Manifest.permission.CAMERA)
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the camera request.
     */
    internal val REQUEST_CAMERA_PERMISSION = 42
    protected var mfPermissionCamera: Boolean = false

    /**
     * Request codes compared in onResult to tell a camera result (1) from a gallery result (0).
     */
    internal val TAKE_PICTURE = 1
    internal var PICK_IMAGE = 0
        private set
    /**
     * Backs the grid: an adapter position is an index into this list, and onItemDelete and
     * onItemClick depend on that.
     */
    protected var mFiles: ArrayList<FILE>? = ArrayList<FILE>()

    init {
        mfOptionsMenu = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mIDClient = getArgumentString("_ARGS_IDClient")
        mIDVisit = getArgumentString("_ARGS_IDVisit")
        mIDResearch = getArgumentString("_ARGS_IDResearch")
        // Both conditions must hold; a missing column would make the research-filtered query and
        // insert fail.
        mfResearchValid = Metadata.existsColumn("IDResearch", "tblPhoto") && !Db.isDBFNull(mIDResearch)

        mPath = File(File(TS.EXTERNAL_SYNC_PATH, TS.PHOTO), mIDClient)

        // A picture name passed in the arguments or kept in the saved state is restored, so a
        // pending result can still find its file.
        if (mArgs.containsKey(PICTURE_NAME)) mPictureName = mArgs.getString(PICTURE_NAME)
        // Runs after the argument check, so a saved name wins over one passed in the arguments.
        savedInstanceState?.getString(PICTURE_NAME)?.let { mPictureName = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PICTURE_NAME, mPictureName)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The grid itself is the whole view; modal multi-choice turns a long press into the delete
        // action mode handled below.
        mGridView = inflater.inflate(R.layout.fragment_grid_view, container, false) as GridView
        mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
        mGridView.setOnItemClickListener(this)
        mGridView.setMultiChoiceModeListener(this)

        // Runs each time the view is created, so the permission prompt may repeat until it is
        // granted.
        requestPermissions(permissions, REQUEST_CAMERA_PERMISSION)

        return mGridView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Camera and gallery actions are offered only when the data is editable.
        if (!mfReadOnly) menu.add(0, R.id.menu_data_photo, 0, "Photo").
            setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_photo_camera_black_32dp else R.drawable.ic_photo_camera_white_32dp).
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        if (!mfReadOnly) menu.add(0, R.id.menu_data_photo_gallery, 0, "Gallery").
            setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_photo_library_black_32dp else R.drawable.ic_photo_library_white_32dp).
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.getItemId()) {
            R.id.menu_data_photo -> {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // A null URI means the directory could not be created; the dialog is already shown
                // and control falls through to super.
                mFileUri = getOutputMediaFileUri()
                if (mFileUri != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri)
                    try {
                        // Returns true only when the camera launch succeeds; a launch exception is
                        // swallowed and the item also falls to super.
                        ActivityFragmentHost.startActivityForReceiver(appCompatActivity, intent, TAKE_PICTURE, this, null)
                        return true
                    } catch (e: Exception) {
                        MAgentApp.nop()
                    }
                }
            }
            R.id.menu_data_photo_gallery -> {
                val pickIntent = Intent(Intent.ACTION_GET_CONTENT)
                pickIntent.setType("image/*")
                // Unlike the camera branch, this returns through super rather than true.
                ActivityFragmentHost.startActivityForReceiver(appCompatActivity, pickIntent, PICK_IMAGE, this, null)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // an interrupted request delivers empty results
            mfPermissionCamera = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so rows inserted by onResult while another activity was in
        // front appear in the grid.
        reloadContent()
    }

    /**
     * Rebuilds mFiles from tblPhoto, newest first by DC, keeping only non-null names whose file
     * exists, then sets a fresh adapter so the grid redraws from the new list.
     */
    fun reloadContent() {
        // Removing the list's own elements empties it while keeping the same instance.
        mFiles!!.removeAll(mFiles!!)
        val c = if (mfResearchValid)
            Db.getCursor("select Name from tblPhoto where IDVisit=? and IDClient=? and IDResearch=? ORDER BY DC DESC",
                mIDVisit, mIDClient, mIDResearch)
        else
            Db.getCursor("select Name from tblPhoto where IDVisit=? and IDClient=? ORDER BY DC DESC", mIDVisit, mIDClient)
        if (c != null) {
            val externalSyncPath = TS.EXTERNAL_SYNC_PATH
            // This is a do-while, so the first row is read before any moveToNext. It relies on
            // Db.getCursor returning a cursor already on a row, or null when nothing matches.
            do {
                val name = c.getString(0)
                // In a do-while, continue jumps to the loop condition, so moveToNext still runs
                // and a null name does not loop forever.
                if (Db.isDBFNull(name)) continue
                val f = FILE(externalSyncPath, name)
                if (f.exists()) mFiles!!.add(f)
            } while (c.moveToNext())
            c.close()
        }// cursor not NULL
        mGridView.setAdapter(ImageAdapter())
    }

    @SuppressLint("MissingSuperCall")
    override fun onResult(requestCode: Int, resultCode: Int, intent: Intent?, block: (() -> Unit)?) {
        // Cancelled or failed results are ignored; for the camera, the name generated at launch is
        // simply never recorded.
        if (resultCode != RESULT_OK)
            return

        if (requestCode == TAKE_PICTURE) {
            // The camera already wrote into the file named by mPictureName through EXTRA_OUTPUT,
            // so only the row is missing.
            insertPictureToTable(mPictureName)
        } else if (requestCode == PICK_IMAGE) {
            if (intent == null)
                return
            val uri = intent.getData()
            if (uri != null) {
                // Called for its side effects: a new timestamp name in mPictureName and the
                // directory created; null means the directory is unavailable and the dialog is
                // already shown.
                if (getOutputMediaFileUri() == null)
                    return
                // Failure to open the picked content is logged and yields null, which ends the
                // handler silently.
                val inputStream = try { activity!!.getContentResolver().openInputStream(uri) } catch (ex: Exception) { LOG.e(this, ex); null }
                if (inputStream != null) {
                    val outputFile = File(mPath, mPictureName)
                    // The gallery image is copied into the photo directory; if the copy fails no
                    // row is inserted and an alert is shown.
                    if (!TS.copy(inputStream, outputFile)) {
                        MyAlertDialogLockedOrientationBuilder(appCompatActivity).
                                setTitle("Chyba kopírování").
                                setMessage("Nepodařilo se zkopírovat fotografii").
                                setNeutralButton("OK", null).
                                show()
                        return
                    }
                    insertPictureToTable(mPictureName)
                }
            }
        }
    }

    /**
     * Records a photo for the current visit and client; Name is a relative path joined with
     * backslashes, e.g. client "C1" gives PHOTO\C1\<pictureName>, which reloadContent resolves
     * against the sync path.
     */
    fun insertPictureToTable(pictureName: String?) {
        val updValues = ContentValues()
        updValues.put("IDVisit", mIDVisit)
        updValues.put("IDClient", mIDClient)
        if (mfResearchValid)
            updValues.put("IDResearch", mIDResearch)
        updValues.put("Name", TS.PHOTO + "\\" + mIDClient + "\\" + pictureName)
        Db.insert("tblPhoto", null, updValues)
    }

    /******************************** EDIT ACTION MODE  */

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Only one action mode is accepted at a time; a different mode while one is active is
        // refused.
        if (mActionMode != null && mActionMode != mode) return false

        if (mActionMode == null) mActionMode = mode

        val item = menu.add(0, R.id.menu_data_delete, 0, "Smazat")
        item.setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_delete_black_32dp else R.drawable.ic_delete_white_32dp)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        mode.setTitle("Odstranit fotografie")

        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val id = item.getItemId()

        // Kept in the FragmentData field before the action is handled.
        mActionItemId = id
        when (id) {
            R.id.menu_data_delete -> {
                val count = mGridView.checkedItemCount
                if (count > 0) {
                    // Picks the wording by count: 1 uses the first form, 2 to 4 the second, 5 or
                    // more the third; e.g. 3 gives the second.
                    val positivetext = if (count == 1)
                        " záznam bude odstraněn."
                    else if (count in 2..4)
                        " záznamy budou odstraněny."
                    else
                        " záznamů bude odstraněno."
                    MyAlertDialogLockedOrientationBuilder(appCompatActivity).
                        setTitle("Odstranit ${mTitle.ifnull()}?").
                        setMessage("$count$positivetext").
                        setNegativeButton(R.string.no, null).
                        setPositiveButton(R.string.yes, { dialog, witch ->
                            val checked = mGridView.checkedItemPositions
                            // The sparse array may hold positions later unchecked with value
                            // false, so only true entries are deleted.
                            for (i in 0..checked.size() - 1) {
                                val pos = checked.keyAt(i)
                                if (checked.valueAt(i)) {
                                    onItemDelete(pos)
                                }
                            }
                            // Finishing the mode triggers onDestroyActionMode, which reloads the
                            // grid without the deleted photos.
                            onCommit(true)

                            mode.finish()
                        }).show()
                } else
                    mActionMode.finish()
            }
            else -> mActionMode.finish()
        }
        return false
    }

    internal fun onItemDelete(position: Int) {
        // Deletes the file, then every row of this visit and client whose Name contains the file
        // name; IDResearch is not part of the filter, and the !! calls throw if either id is null.
        val file = mFiles!![position]
        file.delete()
        val name = file.name
        Db.delete("tblPhoto", "IDVisit=? and IDClient=? and Name like ?",
                arrayOf(mIDVisit!!, mIDClient!!, "%${file.name}%"))
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Events for any other mode are ignored; for ours, editing ends, the grid reloads and the
        // slot is freed for the next mode.
        if (mActionMode != mode) return
        setEditable(false)
        reloadContent()
        mActionMode = null
    }

    override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
        // Subtitle shows how many cells are checked.
        mode.setSubtitle(mGridView.checkedItemCount.toString())
    }

    override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
        // Opens the photo in an external viewer through a FileProvider URI with temporary read
        // permission; a file missing since the last reload is ignored.
        val file = mFiles!![position]
        if (file.exists()) {
            val intent = Intent();
            intent.setAction(Intent.ACTION_VIEW)
            intent.setDataAndType(FileProvider.getUriForFile(appCompatActivity, "cz.zalnevia.magent", file), "image/jpeg")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        }
    }

    inner class ImageAdapter : BaseAdapter() {
        override fun getCount(): Int {
            // mFiles is always non-null here, but the guard returns 0 for a null list.
            return if (mFiles != null) mFiles!!.size else 0
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var imageView: ImageView
            val checkableLayout: CheckableLayout
            // Fresh cells get an ImageView wrapped in a CheckableLayout so the grid's checked
            // state can be drawn; recycled cells reuse both.
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                imageView = ImageView(appCompatActivity)
                imageView.setLayoutParams(AbsListView.LayoutParams(PICTURE_WIDTH, PICTURE_HEIGHT))
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
                imageView.setPadding(20, 8, 20, 8)
                checkableLayout = CheckableLayout(appCompatActivity!!.getApplicationContext())
                checkableLayout.setLayoutParams(
                        AbsListView.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT))
                checkableLayout.addView(imageView)
            } else {
                checkableLayout = convertView as CheckableLayout
                imageView = checkableLayout.getChildAt(0) as ImageView
            }

            val file = mFiles!![position]
            val bmp: Bitmap?
            if (file.exists()) {
                val path = file.absolutePath
                val bmOptions = BitmapFactory.Options()
                // First pass reads only the image size; the second decodes with a sample size of
                // longer side divided by 400, e.g. 4000x3000 gives 10. Images under 400 px give 0,
                // which the decoder treats as 1.
                bmOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, bmOptions)
                bmOptions.inJustDecodeBounds = false
                bmOptions.inSampleSize = Math.max(bmOptions.outWidth, bmOptions.outHeight) / Math.max(PICTURE_WIDTH, PICTURE_HEIGHT)
                bmp = BitmapFactory.decodeFile(path, bmOptions)
            } else {
                // A file gone since the last reload shows the nophoto placeholder instead.
                bmp = BitmapFactory.decodeResource(appCompatActivity.getResources(), R.drawable.nophoto)
            }
            imageView.setImageBitmap(bmp)
            return checkableLayout
        }
    }

    // Since we set the MultiChoiceModeListener on the GridView,
    // we need to implement Checkable on the child views.
    inner class CheckableLayout(context: Context) : FrameLayout(context), Checkable {
        private var mChecked: Boolean = false

        override// Custom state change visual representation
        /**
         * The grid calls this for checked state; a checked cell gets the red background, an
         * unchecked one none.
         */
        fun setChecked(checked: Boolean) {
            mChecked = checked
            setBackgroundDrawable(if (checked) resources.getDrawable(R.drawable.red) else null)
        }

        override// Custom state toggle visual representation
        /**
         * Flips the state through setChecked, so the background follows.
         */
        fun toggle() {
            setChecked(!mChecked)
        }

        override fun isChecked(): Boolean {
            return mChecked
        }
    }
}
