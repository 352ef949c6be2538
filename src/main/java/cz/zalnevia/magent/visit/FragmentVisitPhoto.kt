/*
 * Shows the photos of one visit as a card list, where new pictures come from the gallery or the
 * camera, a tap opens a photo in a viewer app and a long press offers comment editing or deletion.
 * The QC controller reads type, visit, client and research from the args, and places the photo
 * directory under the sync path for each client. getNewPictureFile picks a timestamp name into
 * mPictureName, and insertPictureToTable then writes a tblPhoto row for that name and clears it,
 * so the two must be called in that order. onCreate validates args, warns when the directory
 * cannot be made, and requests camera permission, whose result is stored in the controller.
 */
package cz.zalnevia.magent.visit

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.FILE
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.argsIdResearch
import cz.zalnevia.magent.argsIdType
import cz.zalnevia.magent.argsIdVisit
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.SQLiteDateTime

import java.io.File

open class FragmentVisitPhoto<DATA: FragmentVisitPhoto.QC>(layoutRes: Int = cz.zalnevia.magent.R.layout.fragment_recycler_view) : FragmentRecyclerView<DATA>(layoutRes) {
    override var mfItemClick = true
    override var mfItemLongClick = true
    override var mDataClass: Class<DATA>? = QC::class.java as Class<DATA>
    override var mRowLayoutRes = cz.zalnevia.magent.R.layout.card_photo_item
    override fun <VH: RecyclerView.ViewHolder> createViewHolder(layout: View): VH
            = PhotoViewHolder(layout) as VH

    companion object {
        /**
         * Parsed once and shared by every holder; bindTo passes it to bindHelperAsync with the
         * image and comment views.
         */
        val bind_descriptor = "image:Name;text:Comment;".prepareDescriptor()

        /**
         * True once at least one visit photo row exists for the given visit, research and client.
         */
        fun isCompleted(idVisit: String, idResearch: String, idClient: String) = EntityQuery
                .from("tblPhoto")
                .where(EntityQuery.builder("IDVisit").and("IDResearch").and("IDClient").and("IDType"),
                        idVisit, idResearch, idClient, FragmentVisitPhoto.PHOTO_TYPE_VISIT_PHOTO)
                .selectCount().toInt() > 0

        /**
         * Type value that isCompleted filters on.
         */
        const val PHOTO_TYPE_VISIT_PHOTO = DaoPhoto.TypeVisitPhoto

        /**
         * Matched in onRequestPermissionsResult to recognise the camera request.
         */
        internal val REQUEST_CAMERA_PERMISSION = 42
        internal val permissions = arrayOf(Manifest.permission.CAMERA)
    }

    init {
        // Gallery copies the picked stream into a new timestamped file; the camera moves its
        // captured file there. In the camera command reloadContent runs whether or not the move
        // succeeded, because only the insert sits under the if.
        commands(
            CommandGalleryPickImage<DATA>("Galerie",
                    {inputStream, _ ->
                                    val destFile = mData.getNewPictureFile()
                                    // A row is inserted only after the copy succeeds; on failure
                                    // an error dialog shows and no row is added.
                                    if (TS.copy(inputStream, destFile)) {
                                        mData.insertPictureToTable()
                                        reloadContent()
                                    }
                                    else
                                        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                                            .setTitle("Chyba kopírování")
                                            .setMessage("Nepodařilo se zkopírovat fotografii")
                                            .setNeutralButton("OK", null)
                                            .show()
                    }),
            CommandCameraTakePicture<DATA>("Kamera",
                    { pictureFile, _ -> if (TS.move(pictureFile, mData.getNewPictureFile())) mData.insertPictureToTable(); reloadContent() })
        )
    }

    /**
     * Each call makes a new timestamp name in mData, so a later insertPictureToTable records this
     * file only if getNewPictureFile is not called again in between.
     */
    protected fun getOutputMediaFileUri(): Uri
        = FileProvider.getUriForFile(appCompatActivity,
                "cz.zalnevia.magent",
                mData.getNewPictureFile()
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
       // These are the args whose getters use !!; research may be absent and is not checked.
       checkArgs("ARGS_IDType", "ARGS_IDVisit", "ARGS_IDClient")

        // First read of the lazy pathExists, which tries mkdirs; the dialog names the parent of
        // the photo directory.
        if (!mData.pathExists)
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                    .setTitle("Nelze vytvořit cestu")
                    .setMessage(ifnull(mData.mPath.parent) + ".\nCesty na externí kartě je třeba vytvořit ve správci souborů.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show()

        // Requested on every create; the answer arrives in onRequestPermissionsResult.
        requestPermissions(permissions, REQUEST_CAMERA_PERMISSION)
    }

    /**
     * Returns true to consume the long click; ItemLongClickListener handles item ids 1 (comment)
     * and 2 (delete).
     */
    override fun onItemLongClick(viewHolder: RecyclerViewHolder, view: View): Boolean {
        val popup = PopupMenu(appCompatActivity, view)
        popup.menu.add(0, 1, 0, "Upravit poznámku")
        popup.menu.add(0, 2, 0, "Smazat")
        popup.setOnMenuItemClickListener(ItemLongClickListener(this, viewHolder, view))
        popup.show()
        return true
    }

    /**
     * Opens the photo through a FileProvider content URI with temporary read permission; returns
     * false when the directory or file is missing.
     */
    override fun onItemSelect(position: Int, args: Bundle?, editor: Class<*>?): Boolean {
        val file = mData.getFileForPosition(position)
        if (file != null && file.exists()) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(FileProvider.getUriForFile(
                    appCompatActivity,
                    "cz.zalnevia.magent",
                    file
            ), "image/jpeg")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
            return true
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Granted only when the first result is PERMISSION_GRANTED; an empty result array
            // counts as denied.
            REQUEST_CAMERA_PERMISSION -> mData.mfPermissionCamera = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Query controller for one visit's photos, also used by the commands as the place to put new
     * pictures.
     */
    open class QC: MAQueryController<DaoPhoto>(), DaoPhotoInterface {
        override var mTable = "tblPhoto"
        override val mDaoClass = DaoPhoto::class.java
        /**
         * The escaped $ARGS_...$ placeholders are kept literal for the controller to fill from
         * args, not Kotlin templates.
         */
        override val mQuery = "select * from $mTable\n" +
                "where IDType=\$ARGS_IDType\$ and IDVisit=\$ARGS_IDVisit\$ and IDClient=\$ARGS_IDClient\$ and IDResearch=\$ARGS_IDResearch\$\n"
        /**
         * These throw if the argument is absent; onCreate checks type, visit and client. The research
         * is optional (the visit detail's photo tab passes none): null matches rows without one.
         */
        val idType: String get() = mArgs.argsIdType!!
        val idVisit: String get() = mArgs.argsIdVisit!!
        val idClient: String get() = mArgs.argsIdClient!!
        val idResearch: String? get() = mArgs.argsIdResearch
        /**
         * Set by getNewPictureFile and emptied after insert, so a second insert adds no duplicate
         * row; reading it before the first getNewPictureFile throws.
         */
        lateinit var mPictureName: String
        /**
         * Assigned in initFromArgs; any earlier access throws.
         */
        lateinit var mPath: File
        // Creates the photo directory on first access if it is missing
        val pathExists by lazy {
            mPath.exists() || mPath.mkdirs()
        }
        /**
         * Written from the permission callback.
         */
        var mfPermissionCamera = false
        override fun getDestinationPath() = mPath

        override fun initFromArgs(args: Bundle) {
            super.initFromArgs(args)
            // Photos are grouped into one folder per client under the sync root's photo folder.
            mPath = File(File(TS.EXTERNAL_SYNC_PATH, TS.PHOTO), idClient)
        }

        /**
         * Null when the directory is unavailable or no row exists at the position; the path joins
         * the sync root with the row's stored name.
         */
        fun getFileForPosition(pos: Int): FILE?
                = if (!pathExists)
            null
        else {
            val dao = daoForPosition(pos, "sqlite_rowid") as DaoPhoto?
            if (dao != null) FILE(TS.EXTERNAL_SYNC_PATH, dao.mName!!) else null
        }

        fun getNewPictureFile(): File {
            // The name is the current time with its format characters stripped, plus ".jpg".
            mPictureName = SQLiteDateTime.stripFmt(SQLiteDateTime.nowISOString()) + ".jpg"
            return File(mPath, mPictureName)
        }

        fun insertPictureToTable() {
            // Skipped when the name was already used, which makes a repeated call a no-op.
            if (mPictureName.isNotEmpty()) {
                val dao = DaoPhoto().apply { initNew(idType, idVisit, idClient, idResearch, mPictureName) }
                // New photos get the current date and time as their initial comment.
                dao.mComment = SQLiteDateTime.nowDateTime.toString()
                dao.insert()
                mPictureName = ""
            }
        }
    }

    /**
     * Card for one photo row, with an optional check box, the image and its comment.
     */
    inner class PhotoViewHolder(layout: View) : RecyclerViewHolder(layout) {
        internal var mCheck: CheckedTextView = layout.findViewById(cz.zalnevia.magent.R.id.check)
        internal val mImage: ImageView = layout.findViewById(cz.zalnevia.magent.R.id.img)
        internal val mComment: TextView = layout.findViewById(cz.zalnevia.magent.R.id.comment)
        // The check box shows while the list is in check mode.
        private val mfHasCheckbox get() = mData.meCheckableState != MAQueryController.eCheckableState.INACTIVE

        override fun bindTo(cursor: Cursor) {
            super.bindTo(cursor)
            // Hidden with GONE rather than INVISIBLE, so the card takes no space for it outside
            // check mode.
            mCheck.visibility = if (mfHasCheckbox) View.VISIBLE else View.GONE
            if (mfHasCheckbox)
                // Checked state is looked up by row id and position from the controller.
                mCheck.isChecked = mData.getCheck(mId, mPosition)

            bindHelperAsync(cursor, bind_descriptor, mImage, mComment)
        }
    }
}
