/*
 * Shared behaviour for screens that insert a picture, either as a file or as a stream. Both insert
 * methods pass the input straight to the finalizer when getOldPhotoExists is false, which is the
 * default. Otherwise they hand the finalizer to askPhotoReplace to run through the yes/no prompt.
 * Implementers must supply getDestinationPath.
 */
package cz.zalnevia.magent.visit

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.sql.SQLiteDateTime

import java.io.File
import java.io.InputStream

interface DaoPhotoInterface {
    fun getOldPhotoExists() = false

    fun getDestinationPath(): File

    /**
     * The current timestamp, passed through stripFmt, plus ".png" forms the file name.
     */
    fun getNewFilenameFromCurrentDate(): String = SQLiteDateTime.stripFmt(SQLiteDateTime.nowISOString()) + ".png"

    fun askPhotoReplace(appCompatActivity: AppCompatActivity, finalizer: ()->Unit) {
        appCompatActivity.messageYesNo("Přepsat obrázek", "Opravdu chcete přepsat obrázek", null, finalizer)
    }

    fun insertPicture(appCompatActivity: AppCompatActivity, pictureFile: File, finalizer: (File)->Unit) {
        if (getOldPhotoExists().not()) finalizer(pictureFile) else askPhotoReplace(appCompatActivity) { finalizer(pictureFile) }
    }

    fun insertStream(appCompatActivity: AppCompatActivity, pictureStream: InputStream, finalizer: (InputStream)->Unit) {
        if (getOldPhotoExists().not()) finalizer(pictureStream) else askPhotoReplace(appCompatActivity) { finalizer(pictureStream) }
    }

    /**
     * An empty hook that implementers may override.
     */
    suspend fun onPictureInserted(pictureFile: File) {}
}
