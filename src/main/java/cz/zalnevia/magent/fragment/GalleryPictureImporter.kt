/*
 * Copies a picked gallery image stream into the photo DAO's destination folder under a new file
 * name supplied by the DAO. Then, on the main thread, it either reloads the fragment or shows an
 * error dialog.
 */
package cz.zalnevia.magent.fragment

import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.visit.DaoPhotoInterface
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GalleryPictureImporter(val dataSet: MADataSet<*>, val stream: InputStream, val base: FragmentBase<*>)
{
    suspend fun import() {
        // Throws ClassCastException if the data set does not implement DaoPhotoInterface.
        val dao = dataSet as DaoPhotoInterface
        val destFile = File(dao.getDestinationPath(), dao.getNewFilenameFromCurrentDate())
        val resultCopy = TS.copy(stream, destFile)
        withContext(Dispatchers.Main) {
            if (resultCopy) {
                base.reloadContent(null)
            } else {
                base.appCompatActivity.messageOk("Chyba", "Nepodařilo se zkopírovat obrázek")
            }
        }
    }
}
