/*
 * Extends java.io.File for synced storage: child names have backslashes turned into '/', and it
 * reports MIME type, extension, localized modification date and size and decodes scaled bitmaps.
 * Renaming and deleting leave a name marked with SyncDirectory.DELETED_FILE_MARK beside the old
 * name, so delete renames an existing file rather than removing it.
 */
package cz.zalnevia.magent.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.format.DateFormat
import android.webkit.MimeTypeMap
import cz.zalnevia.magent.sync.SyncDirectory
import java.io.File
import java.net.URI
import java.util.Date

class FILE : File {
  // file z cesty
  constructor(path: String) : super(path)

  // file v adresari dir
  constructor(dir: File?, name: String) : super(dir, name.replace('\\', '/'))

  // file v adresari dir
  constructor(dirPath: String?, name: String) : super(dirPath, name.replace('\\', '/'))

  // file dle uri
  constructor(uri: URI) : super(uri)

  val mimeType get() = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

  val extension: String
    get() =
      MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(this).toString())

  val lastModifiedDateFormat get(): String {
    return DateFormat.getDateFormat(MAgentApp.inst).format(Date(lastModified()))
  }

  fun getBitmap(width: Int, height: Int): Bitmap? {
    val fn = if (exists()){
        absolutePath
    } else {
      return null
    }
    val bfo = BitmapFactory.Options()

    // Width -1 decodes at full size. Otherwise only the bounds are read first, and the sample size
    // is the longer image side over the longer requested side, so 4000x3000 requested as 800x600
    // gives 5.
    if (width != -1) {
      bfo.inJustDecodeBounds = true
      BitmapFactory.decodeFile(fn, bfo)
      bfo.inJustDecodeBounds = false
      val scw = Math.max(bfo.outWidth, bfo.outHeight)
      val sch = Math.max(width, height)
      bfo.inSampleSize = scw / sch
    }
    return BitmapFactory.decodeFile(fn, bfo)
  }

  /**
   * Returns false without moving when the name is unchanged. After a successful move the result is
   * that of creating the marker, and an exception there is logged and yields false.
   */
  override fun renameTo(newPath: File): Boolean {
    val dirParent = absoluteFile
    return if (name!=newPath.name && super.renameTo(newPath)) {
      // puvodni jmeno souboru oznacim pro sync jako smazane
      try {
        File(dirParent.parentFile, name + SyncDirectory.DELETED_FILE_MARK).createNewFile()
      } catch (e: Exception) {
        LOG.e(this, e)
        false
      }
    } else false
  }

  // pro smazani souboru pouze prejmenuju na jmeno oznacene jako smazane
  override fun delete(): Boolean {
    return if (exists()) {
      super.renameTo(File(parentFile, name + SyncDirectory.DELETED_FILE_MARK))
    } else {
      super.delete()
    }
  }

  companion object {

    fun getFileSize(file: File): String {
      val fsz = file.length()
      // The thresholds are exclusive: 1024 bytes prints "1024 b", 2048 prints "2.00 kB" and
      // 1572864 prints "1.50 MB", with decimals in the default locale.
      return if (fsz > (1024 * 1024))
        String.format("%.2f MB", (fsz / 1024.0 / 1024.0))
      else if (fsz > 1024)
        String.format("%.2f kB", (fsz / 1024.0))
      else
        String.format("%d b", fsz)
    }

    fun getMimeTypeFrom(file: File?): String? {
      val extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())
      return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }
  }
}
