/*
 * Reads signature image settings. The extension comes from SignatureFormat and falls back to "png"
 * via ifnull. PNG compression is used only for that exact extension, so any other value such as
 * "jpg" gives JPEG. Quality comes from SignatureQuality and falls back to 90.
 */
package cz.zalnevia.magent.order

import android.graphics.Bitmap

import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.data.Settings

object Signature {

    const val SIGNATURE_FORMAT = "SignatureFormat"
    const val SIGNATURE_QUALITY = "SignatureQuality"
    const val SIGNATURE_DEFAULT_EXT = "png"
    val signatureExtension: String
        get() {
            val ext = Settings.getString(SIGNATURE_FORMAT)
            return ext.ifnull(SIGNATURE_DEFAULT_EXT)
        }
    val compressionFormat: Bitmap.CompressFormat
        get() = if (signatureExtension == SIGNATURE_DEFAULT_EXT)
            Bitmap.CompressFormat.PNG
        else
            Bitmap.CompressFormat.JPEG
    val compressionQuality: Int
        get() {
            return (Settings.getInt(SIGNATURE_QUALITY).ifnull(90))
        }
}
