/*
 * Resolves where the app stores files and provides file helpers for those locations. The object
 * initializer picks a base folder and sets three lateinit roots for sync, data and temp. The path
 * getters and lookup helpers then build files under those roots. Image lookup tries each extension
 * in turn under the Images folder and caches decoded bitmaps in a map that deleteTempFiles clears.
 * Zip, unzip, copy and move stream bytes through buffers and close their streams in finally
 * blocks.
 */
package cz.zalnevia.magent.core

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.util.Log
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.asset.AssetHelper
import cz.zalnevia.magent.extensions.deleteDirectoryContent
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object TS {

    val SYNC_FOLDER = "sync";
    val DATA_FOLDER = "data";
    val TEMP_FOLDER = "temp"
    val SIGNATURE_FOLDER = "signatures/documents";

    /**
     * Evaluated once, when the object is first initialized, so MAgentApp.inst must already exist.
     * It is declared before the init block, so it is set by the time the fallback in init reads
     * it.
     */
    val FILES_DIR: File = MAgentApp.inst.filesDir;
    /**
     * Computed on every read, so these getters follow any later setExternalStoragePath call
     * instead of keeping the first root.
     */
    val FILES_PATH: File get() {
        return File(EXTERNAL_SYNC_PATH, FILES);
    }

    val FILES = "Files";
    val PHOTO = "Foto";
    val PRINT = "Print";
    val PICTURES = "Pictures";
    val ORDERS = "Orders";
    val IMAGES = "Images";

    val PHOTO_PATH: File get() {
        return File(EXTERNAL_SYNC_PATH, PHOTO);
    }
    val PRINT_PATH: File get() {
        return File(EXTERNAL_SYNC_PATH, PRINT);
    }
    val PICTURES_PATH: File get() {
        return File(EXTERNAL_SYNC_PATH, PICTURES);
    }
    val ORDERS_PATH: File get() {
        return File(EXTERNAL_SYNC_PATH, ORDERS);
    }
    val IMAGES_PATH: File get() {
        return File(EXTERNAL_SYNC_PATH, IMAGES);
    }


    /**
     * Empties the temp folder under internal storage and under every app-specific external
     * directory, then drops all cached bitmaps so images are decoded again. An exception stops the
     * remaining steps and is only logged.
     */
    fun deleteTempFiles() {
        try {
            File(MAgentApp.inst.filesDir, TEMP_FOLDER).deleteDirectoryContent()

            val dirs = MAgentApp.inst.getExternalFilesDirs(null);
            for (dir in dirs) {
                File(dir, TEMP_FOLDER).deleteDirectoryContent();
            }

            imgCache.clear();

        } catch (ex: Exception) {
            LOG.e(this, ex);
        }
    }

    /**
     * Returns null only when the configured value is exactly "<internal>". Any other value, with
     * PRINT passed as the fallback, is resolved as a relative path under the sync root.
     */
    fun getPrintingTemplatesDir() : FILE? {
        val path = Cfg.getStringNotNull("print_templates_dir", PRINT);
        if (path == "<internal>") {
            return null;
        } else {
            return TS.getExternalSyncFile(path);
        }
    }
    /**
     * Lists the direct subfolders of the sync root whose names start with "Print",
     * case-sensitively, so "PrintA" matches but "print" does not. The !! throws if listFiles
     * returns null, which happens when the sync root is missing or not a directory.
     */
    fun getPrintTemplateDirs(context: Context) : Array<File> {
        return EXTERNAL_SYNC_PATH.listFiles(object: FilenameFilter {
            override fun accept(dir: File?, name: String): Boolean {
                if (File(dir, name).isDirectory) {
                    if (name.startsWith("Print")) {
                        return true;
                    }
                }
                return false;
            }
        })!!;
    }
    /**
     * These roots are assigned only in setExternalStoragePath. Reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var EXTERNAL_SYNC_PATH: File;
    lateinit var EXTERNAL_DATA_PATH: File;
    lateinit var EXTERNAL_TEMP_PATH: File;

    /**
     * A stored path is used only when it is longer than 10 characters; otherwise the first
     * writable external volume is probed, and when none passes, the app's internal files folder is
     * used. The lateinit paths must be assigned here before any path getter is read.
     */
    init {
        val storagePath = Cfg.getString("SyncExtStorage");
        if (storagePath != null && storagePath.length > 10) {
            setExternalStoragePath(storagePath);
        } else {
            // setupExternalStoragePaths assigns the roots itself on success. The elvis branch runs
            // only when it returns null because no volume passed the probe.
            setupExternalStoragePaths(MAgentApp.inst, false) ?: setExternalStoragePath(FILES_DIR.path);
        }
    }

    /**
     * Walks the volumes from last to first, so the result lists them in reverse of
     * getExternalFilesDirs order. Null entries, which stand for volumes that are not available,
     * are skipped. A volume is added only if a GUID-named folder can be created and a file copied
     * into it. The probe folder is deleted on both success and failure.
     */
    fun getExternalWritablePaths(context: Context) : ArrayList<File> {
        val basePaths = context.getExternalFilesDirs("")
        val result = ArrayList<File>();

        for (i in basePaths.count() - 1 downTo 0) {
            if (basePaths[i] == null) continue;

            val base = basePaths[i];
            val wdir = File(base, Db.createGuid());
            if (wdir.mkdirs()) {
                val wfile = File(wdir, Db.createGuid());

                // probe writability by copying a bundled asset into a throw-away folder
                if (AssetHelper.copyToFile(MAgentApp.inst, "root/DigiCertGlobalRootG2.crt", wfile)) {
                    wfile.delete();
                    wdir.delete();
                    result.add(base);
                }

                wdir.delete();
            }
        }
        return result;
    }
    /**
     * Walks the volumes in order, and the first one that passes the write probe and can hold the
     * sync, data and temp folders wins. Its path is applied through setExternalStoragePath and
     * returned. The method returns null when no volume qualifies.
     */
    fun setupExternalStoragePaths(context: Context, verbose: Boolean): String? {
        val dirs = context.getExternalFilesDirs("");

        for (i in 0 until dirs.count()) {
            if (dirs[i] == null) continue;

            val base = dirs[i];
            val wdir = File(base, Db.createGuid());
            if (wdir.mkdirs()) {
                val wfile = File(wdir, Db.createGuid());

                // probe writability by copying a bundled asset into a throw-away folder
                if (AssetHelper.copyToFile(MAgentApp.inst, "root/DigiCertGlobalRootG2.crt", wfile)) {
                    wfile.delete();
                    wdir.delete();

                    val syncDir = File(base, SYNC_FOLDER);
                    val dataDir = File(base, DATA_FOLDER);
                    val tempDir = File(base, TEMP_FOLDER);

                    // Each folder must already exist or be created. If any one fails, control
                    // falls through to the next volume without changing the roots.
                    if (syncDir.exists() || syncDir.mkdirs()) {
                        if (dataDir.exists() || dataDir.mkdirs()) {
                            if (tempDir.exists() || tempDir.mkdirs()) {
                                val basePath = base.path;
                                setExternalStoragePath(basePath);
                                return basePath;
                            }
                        }
                    }
                }

                wdir.delete();
            }
        }

        return null;
    }

    /**
     * Replaces all three roots at once. They are assigned even if mkdirs fails to create a folder.
     */
    fun setExternalStoragePath(pathString: String) {
        val base = File(pathString);
        EXTERNAL_SYNC_PATH = File(base, SYNC_FOLDER); EXTERNAL_SYNC_PATH.mkdirs();
        EXTERNAL_DATA_PATH = File(base, DATA_FOLDER); EXTERNAL_DATA_PATH.mkdirs();
        EXTERNAL_TEMP_PATH = File(base, TEMP_FOLDER); EXTERNAL_TEMP_PATH.mkdirs();
    }

    /**
     * Returns true only for MEDIA_MOUNTED. A read-only mount marks the storage as available but
     * not writable, so it yields false.
     */
    private fun isExternalStorageAvailable(): Boolean {
        var mExternalStorageAvailable = false;
        var mExternalStorageWriteable = false;
        val state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED == state) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY == state) {
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = false;
        }
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Targets the "sync" folder of the primary app-specific external directory. This can differ
     * from EXTERNAL_SYNC_PATH when a stored path or another volume was chosen.
     */
    fun clearSyncStore() {
        MAgentApp.inst.getExternalFilesDir(SYNC_FOLDER).deleteDirectoryContent();
    }

    /**
     * Order matters, because the first existing file wins. For example, if both logo.jpg and
     * logo.png exist, "logo" resolves to logo.jpg.
     */
    val imageExts = arrayOf(".jpg", ".png", ".jpeg", ".bmp")

    /**
     * Null results are cached too, so a missing image is not searched for again until
     * deleteTempFiles clears the map.
     */
    val imgCache = HashMap<String, Bitmap?>()

    fun getExternalImageFile(name: String) : FILE? {
        for (ie in imageExts) {
            val f = FILE(IMAGES_PATH, name + ie)
            if (f.exists()) {
                return f;
            }
        }
        return null
    }

    fun getExternalImageFileBitmap(name: String) : Bitmap? {
        // containsKey, rather than a null check on the value, keeps a cached null from triggering
        // a new file search.
        if (imgCache.containsKey(name)) {
            return imgCache[name];
        }

        try {
            // When no file matches, null is stored. When decoding throws, nothing is stored, so
            // the next call tries again.
            val result = getExternalImageFile(name)?.getBitmap(-1, -1);
            imgCache[name] = result;
            return result;
        } catch(ex: Exception) {
            MAgentApp.nop();
            LOG.e(this, ex);
            return null;
        }
    }

    fun getExternalSyncFile(name: String): FILE {
        return FILE(EXTERNAL_SYNC_PATH, name);
    }
    fun getExternalDataFile(name: String): File {
        return File(EXTERNAL_DATA_PATH, name);
    }
    fun getExternalTempFile(name: String): File {
        return File(EXTERNAL_TEMP_PATH, name);
    }
    fun getFile(name: String): File {
        return File(FILES_DIR, name);
    }
    /**
     * Creates the internal temp folder on demand. The returned file itself is not created.
     */
    fun getTempFile(name: String): File {
        val d = getFile(TEMP_FOLDER);
        if (!d.exists()) d.mkdirs();
        return File(d, name);
    }
    @Throws(java.io.IOException::class)
    fun zip(zipFile: File, vararg items: File) {
        val fos = FileOutputStream(zipFile)
        val zos = ZipOutputStream(fos)

        Log.d("ZIP START", zipFile.toString())
        try {
            val buffer = ByteArray(1 shl 20)
            for (item in items) {
                val entry = ZipEntry(item.name)
                val fis = FileInputStream(item)
                try {
                    zos.putNextEntry(entry)
                    var len: Int
                    while (true) {
                        len = fis.read(buffer)
                        if (len == -1) break
                        zos.write(buffer, 0, len)
                    }
                    zos.closeEntry()
                } finally {
                    fis.close()
                }
            }
        } finally {
            zos.close()
            fos.close()
        }
        Log.d("ZIP END", zipFile.toString())
    }
    @Throws(java.io.IOException::class)
    fun unzip(zipFile: File, targetDirectory: File) {
        val zis = ZipInputStream(BufferedInputStream(FileInputStream(zipFile)))
        try {

            Log.d("UNZIP START", zipFile.toString())

            val buffer = ByteArray(1 shl 20) // reusing this buffer avoids allocating memory as we decompress
            // The canonical path resolves "." and symbolic links, so the containment check
            // compares real locations.
            val targetPath = File(targetDirectory, ".").canonicalPath
            // The trailing separator prevents false matches. For a target "/a/out", an entry
            // resolving to "/a/out2/x" fails the prefix check and is rejected, and an entry such
            // as "../x" is rejected the same way.
            val targetPrefix = if (targetPath.endsWith(File.separator)) targetPath else targetPath + File.separator
            while (true) {
                val ze = zis.getNextEntry() ?: break

                val file = File(targetDirectory, ze.getName())
                val filePath = file.canonicalPath
                if (filePath != targetPath && !filePath.startsWith(targetPrefix))
                    throw IOException("Zip entry is outside of the target directory: " + ze.getName())
                // For file entries the parent folder is created, because an archive need not
                // contain separate directory entries.
                val dir = if (ze.isDirectory) file else file.parentFile
                dir.mkdirs()
                if (!dir.isDirectory)
                    throw FileNotFoundException("Failed to ensure directory: " + dir.absolutePath)
                if (ze.isDirectory()) continue
                val fout = FileOutputStream(file)
                try {
                    while (true) {
                        val count = zis.read(buffer)
                        if (count == -1) break
                        fout.write(buffer, 0, count)
                    }
                } finally {
                    fout.close()
                }
            }

            Log.d("UNZIP END", zipFile.toString())
        } finally {
            zis.close()
        }
    }

    @Throws(IOException::class)
    fun copyFile(src: File, dst: File) {
        val out = FileOutputStream(dst);
        val inp = try { FileInputStream(src) } catch (ex: Exception) { out.close(); throw ex };

        try {
            val buff = ByteArray(8192);
            var rd = 0;
            while (true) {
                rd = inp.read(buff);
                if (rd == -1) break;
                out.write(buff, 0, rd);
            }

        } finally {
            out.close();
            inp.close();
        }
    }

    /**
     * Tries renameTo first and falls back to copying and then deleting the source. Any missing
     * parent folders of the destination are created beforehand. False means both attempts failed,
     * and the source is left in place.
     */
    fun move(source: File, destination: File): Boolean {
        val destParent = destination.parentFile;
        if (destParent != null && !destParent.exists()) {
            destParent.mkdirs();
        }

        if (source.renameTo(destination)) {
            return true;
        }

        if (copy(source, destination)) {
            source.delete();
            return true;
        }

        return false;
    }
    fun copy(source: File, destination: File): Boolean {
        try {
            val inp = FileInputStream(source);
            try {
                val out = FileOutputStream(destination);
                try {
                    val buff = ByteArray(8096)
                    while (true) {
                        var read = inp.read(buff, 0, buff.size)
                        // read returns 0 only for a zero-length request, so with this non-empty
                        // buffer the loop ends at end of stream (-1).
                        if (read <= 0) break;
                        out.write(buff, 0, read)
                    }
                } finally {
                    out.close();
                }
            } finally {
                inp.close();
            }
            // Any exception is logged and reported as false; the opened streams are closed in
            // either case.
            return true;
        } catch (ex: Exception) {
            LOG.e(FILE::class.java, ex);
            return false;
        }
    }

    /**
     * On failure false is returned, and the destination may already hold part of the data.
     */
    fun copy(source: InputStream, destination: File): Boolean {
        try {
            val out = FileOutputStream(destination);
            try {
                val buff = ByteArray(8096)
                while (true) {
                    var read = source.read(buff, 0, buff.size)
                    if (read <= 0) break;
                    out.write(buff, 0, read)
                }
            } finally {
                // The caller's stream is closed here once copying has started.
                source.close();
                out.close();
            }
            return true;
        } catch (ex: Exception) {
            LOG.e(FILE::class.java, ex);
            return false;
        }
    }
}
