/*
 * Moves a captured picture into the data set's photo folder, registers it with the DAO only if the
 * move succeeded, then reloads the fragment on the main thread.
 */
package cz.zalnevia.magent.fragment

import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.visit.DaoPhotoInterface
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CameraPictureSaver(val dataSet: MADataSet<*>, val pictureFile: File, val base: FragmentBase<*>)
{
    suspend fun save() {
        val dao = dataSet as DaoPhotoInterface
        val destFile = File(dao.getDestinationPath(), pictureFile.name)
        val moved = TS.move(pictureFile, destFile)
        if (moved) {
            dao.onPictureInserted(destFile)
        }
        // The reload also runs after a failed move.
        withContext(Dispatchers.Main) {
            base.reloadContent(null)
        }
    }
}
