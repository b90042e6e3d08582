/*
 * Writes an authored landscape's manifest, photo and mask into a Storage Access Framework document
 * directory found by its document id, and deletes such directories. Each public operation returns
 * a BackgroundTask on the app task dispatcher. The saveFile tasks run writeText or writeBytes,
 * which first write into a new document and only afterwards let replaceOldFile swap it with any
 * existing file of the same name. This way a failed write leaves the previous document under its
 * name. Exceptions thrown inside these helpers propagate out of doRun.
 */
package yo.lib.mp.model.landscape.saf

import androidx.documentfile.provider.DocumentFile
import n5.AppServices
import n5.Log
import n5.Platform
import pd.DocumentFiles
import rs.lib.mp.RsError
import rs.lib.mp.task.BackgroundTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter

class LandscapeSafRepository : LandscapeDiskRepository("AuthorLandscape.LandscapeSafRepository") {

    init {
        Log.info(logTag, "init")
    }

    /**
     * Renames oldFile to "old_<id>_<name>" to free the name, renames newFile to that name, then
     * deletes the renamed old file. It returns an RsError wrapping an IOException if either rename
     * fails, and null otherwise. A failed delete is only logged.
     */
    private fun replaceOldFile(oldFile: DocumentFile, newFile: DocumentFile, name: String): RsError? {
        // rename old file to a backup name

        val oldFileNewName = "old_" + AppServices.newId() + "_" + name
        if (!oldFile.renameTo(oldFileNewName)) {
            return RsError("error", IOException("Renaming old file"))
        }

        // rename new file to old file name

        if (!newFile.renameTo(name)) {
            return RsError("error", IOException("Renaming new file"))
        }

        // delete old file

        val deleted = oldFile.delete()
        if (!deleted) {
            Log.info(logTag, "failed removing " + oldFile.uri)
        }
        return null
    }

    /**
     * Returns without writing anything if the directory id cannot be resolved or createFile
     * returns null. If "photo.jpg" already exists, the data goes to "new_photo.jpg" first and
     * takes the real name only in replaceOldFile.
     */
    internal fun writeBytes(id: String, data: ByteArray, name: String, mimeType: String) {
        Log.info(logTag, "writing $name to file")
        val dir = DocumentFiles.documentById(id) ?: return
        val prevFile = DocumentFiles.findFile(dir, name)
        val prevFileExists = prevFile?.exists() ?: false
        Log.info(logTag, "prev file exists $prevFileExists")
        val newFile = if (prevFileExists) dir.createFile(mimeType, "new_" + name) else dir.createFile(mimeType, name)

        if (newFile == null) return

        var outputStream: OutputStream? = null
        try {
            // openOutputStream can return null, and the ?. calls below then write nothing without
            // raising an error.
            outputStream = Platform.context.contentResolver.openOutputStream(newFile.uri)
            outputStream?.write(data, 0, data.size)
            outputStream?.flush()
            Log.info(logTag, "writing $name ok")
        } catch (e: IOException) {
            Log.info(logTag, "error $e")
            // Throwing here skips the swap, so the previous file keeps its name, and fails the task.
            throw e
        } finally {
            outputStream?.close()
        }

        // The swap is done only when a previous file was found. When there was none, newFile was
        // already created under the final name.
        if (prevFile != null && prevFile.exists()) {
            val error = replaceOldFile(prevFile, newFile, name)
            Log.info(logTag, "replacing old file ok=${error == null}")
            // The IOException inside the RsError is rethrown, so the task ends with that
            // exception.
            error?.cause?.let { throw it }
        }
    }

    /**
     * Follows the same new-file-then-swap flow as writeBytes, with the fixed name "landscape.ywlj"
     * and the MIME type "application/yowindow".
     */
    private fun writeText(id: String, text: String) {
        Log.info(logTag, "writing manifest to file")
        val dir = DocumentFiles.documentById(id) ?: return
        val prevFile = DocumentFiles.findFile(dir, "landscape.ywlj")
        val prevFileExists = prevFile?.exists() ?: false
        Log.info(logTag, "prev file exists $prevFileExists")
        val newFile = if (prevFileExists) dir.createFile("application/yowindow", "new_landscape.ywlj") else dir.createFile("application/yowindow", "landscape.ywlj")

        if (newFile == null) return

        var outputStream: OutputStream? = null
        try {
            outputStream = Platform.context.contentResolver.openOutputStream(newFile.uri)
            // The text is encoded with PrintWriter's default charset.
            val printWriter = PrintWriter(outputStream)
            printWriter.write(text)
            printWriter.close()
            // PrintWriter keeps write errors to itself until asked.
            if (printWriter.checkError()) throw IOException("Writing manifest")
            Log.info(logTag, "writing manifest ok to " + newFile.uri)
        } catch (e: IOException) {
            Log.info(logTag, "error $e")
            throw e
        } finally {
            outputStream?.close()
        }

        if (prevFile != null && prevFile.exists()) {
            val error = replaceOldFile(prevFile, newFile, "landscape.ywlj")
            Log.info(logTag, "replacing old manifest ok=${error == null}")
            error?.cause?.let { throw it }
        }
    }

    override fun acquireNewId(): AcquireNewLandscapeIdTask {
        return AcquireNewSafLandscapeIdTask()
    }

    /**
     * A missing directory makes doRun throw IllegalStateException. Otherwise each listed child is
     * deleted and then the directory itself. Each delete result is only logged, so a failed delete
     * does not fail the task.
     */
    override fun deleteLandscape(landscapeId: String): Task {
        Log.info(logTag, "deleteLandscape: $landscapeId")
        val dispatcher = AppServices.taskDispatcher()
        return object : BackgroundTask(dispatcher) {
            override fun doRun() {
                val dir = DocumentFiles.documentById(landscapeId) ?: error("Required value was null.")
                for (file in dir.listFiles()) {
                    val name = file.name
                    val result = file.delete()
                    Log.info(logTag, "deleting $result -> $name")
                }
                val result = dir.delete()
                Log.info(logTag, "deleting dir $result")
            }
        }
    }

    override fun saveFile(id: String, text: String): Task {
        val dispatcher = AppServices.taskDispatcher()
        return object : BackgroundTask(dispatcher) {
            override fun doRun() {
                writeText(id, text)
            }
        }
    }

    /**
     * The when must cover every File value because it is used as an expression. Each value gives a
     * name and a MIME type; for example, PHOTO gives "photo.jpg" and "image/jpeg", which become
     * writeBytes's name and mimeType.
     */
    override fun saveFile(id: String, data: ByteArray, file: LandscapeDiskRepository.File): Task {
        val dispatcher = AppServices.taskDispatcher()
        return object : BackgroundTask(dispatcher) {
            override fun doRun() {
                val nameAndMimeType = when (file) {
                    LandscapeDiskRepository.File.MASK -> listOf("mask.png", "image/png")
                    LandscapeDiskRepository.File.PHOTO -> listOf("photo.jpg", "image/jpeg")
                }
                writeBytes(id, data, nameAndMimeType.first(), nameAndMimeType.last())
            }
        }
    }
}
