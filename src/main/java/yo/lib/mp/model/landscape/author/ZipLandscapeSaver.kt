package yo.lib.mp.model.landscape.author

import n5.AppServices
import n5.Log
import rs.lib.mp.file.LocalFile
import yo.lib.mp.model.landscape.LandscapeUtils
import yo.lib.mp.model.options.GeneralSettings
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipLandscapeSaver(

    private val landscapeId: String?, private val manifestJson: String, private val photo: ByteArray, private val mask: ByteArray
) {
    fun save(): String? {
        return try {
            // With no landscapeId, findLandscapeName is asked for a name whose "<name>.yla" does
            // not yet exist in the authored landscapes dir. The found name's counter is stored in
            // GeneralSettings. If no name is found, save() returns null.
            val authorLandscapeId = landscapeId ?: LandscapeUtils.findLandscapeName { name ->
                LocalFile(LandscapeUtils.authoredLandscapesDir.path, "$name.yla").exists()
            }?.let {
                GeneralSettings.setSavedAuthorLandscapeCounter(it.counter)
                "file://" + LocalFile(LandscapeUtils.authoredLandscapesDir.path, it.name + ".yla").path
            } ?: return null
            // write to a temp landscape file
            val authorLandscapePath = authorLandscapeId.replace("file://", "")
            // The new id keeps the temp name unique, for example "<dir>/<name>.yla_<id>", and the
            // file sits in the target's own directory, so it can be renamed into place.
            val tempLandscapeFile = LocalFile(authorLandscapePath + "_" + AppServices.newId())
            if (tempLandscapeFile.exists()) {
                Log.info(logTag, "removing existing temp landscape ... ")
                if (!tempLandscapeFile.delete()) {
                    return null
                }
            }
            Log.info(logTag, "writing to temp file " + tempLandscapeFile.path)
            val stream = FileOutputStream(tempLandscapeFile.path)
            // writeToZip closes its ZipOutputStream in a finally block, which also closes this
            // FileOutputStream, and it rethrows any write error to the catch below.
            writeToZip(stream)
            stream.flush()
            val landscapeFile = LocalFile(authorLandscapePath)
            // For a target "a.yla", the backup is named "a.yla_<id>_old". This backup is what lets
            // the previous landscape be restored if the final rename fails.
            val oldLandscapeFile = LocalFile(authorLandscapePath + "_" + AppServices.newId() + "_old")
            if (landscapeFile.exists()) {
                Log.info(logTag, "renaming old landscape file")
                if (!landscapeFile.renameTo(oldLandscapeFile)) {
                    Log.info(logTag, "failed renaming!")
                    return null
                }
            }
            Log.info(logTag, "renaming temp file to normal")
            // If this rename fails, the "_old" backup gets its name back and null is returned. The
            // backup is deleted only after the new file has its name.
            if (!tempLandscapeFile.renameTo(LocalFile(authorLandscapePath))) {
                Log.info(logTag, "failed renaming!")
                if (oldLandscapeFile.exists()) oldLandscapeFile.renameTo(landscapeFile)
                return null
            } else {
                if (oldLandscapeFile.exists()) {
                    Log.info(logTag, "deleting old file backup")
                    oldLandscapeFile.delete()
                }
            }
            authorLandscapeId
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Writes three STORED entries in a fixed order: landscape.ywlj, photo.jpg, mask.png.
     */
    private fun writeToZip(stream: OutputStream) {
        Log.debug(logTag, "writeToZip")
        val zipStream = ZipOutputStream(BufferedOutputStream(stream))
        try {
            // Nothing is deflated, so each entry's compressed size equals its raw size.
            zipStream.setLevel(Deflater.NO_COMPRESSION)
            val zipEntry = ZipEntry("landscape.ywlj")
            zipEntry.setMethod(ZipOutputStream.STORED)
            Log.debug(logTag, "writeToZip: writing manifest blob ...")
            // The size and CRC are computed from these exact UTF-8 bytes, and the same array is
            // written, so the header matches the data.
            val manifestBytes = manifestJson.toByteArray(Charset.forName("utf-8"))
            configureBlobZipEntry(manifestBytes, zipEntry)
            zipStream.putNextEntry(zipEntry)
            writeBlob(zipStream, manifestBytes)
            val photoZipEntry = ZipEntry("photo.jpg")
            photoZipEntry.setMethod(ZipOutputStream.STORED)
            Log.debug(logTag, "writeToZip: writing photo blob entry ...")
            configureBlobZipEntry(photo, photoZipEntry)
            zipStream.putNextEntry(photoZipEntry)
            writeBlob(zipStream, photo)
            val maskZipEntry = ZipEntry("mask.png")
            maskZipEntry.setMethod(ZipOutputStream.STORED)
            Log.debug(logTag, "writeToZip: writeToZip mask blob entry ...")
            configureBlobZipEntry(mask, maskZipEntry)
            zipStream.putNextEntry(maskZipEntry)
            writeBlob(zipStream, mask)
            // Writes the central directory here, so a failure to write it is not lost in close.
            zipStream.finish()
            zipStream.flush()
            zipStream.closeEntry()
        } catch (e: Exception) {
            Log.warn(logTag, "failed saving")
            Log.error(e)
            // save() then returns null and leaves the landscape file as it was.
            throw e
        } finally {
            // close quietly
            try {
                zipStream.close()
            } catch (e: IOException) {
            }
        }
        Log.debug(logTag, "writeToZip: finished")
    }

    companion object {
        private const val logTag = "ZipLandscapeSaver"
        /**
         * STORED entries need their size, compressed size and CRC set before putNextEntry, or
         * ZipOutputStream rejects them. For a 1000-byte photo, both sizes become 1000 and the
         * CRC32 covers all 1000 bytes.
         */
        fun configureBlobZipEntry(bytes: ByteArray, zipEntry: ZipEntry) {
            val checksum = CRC32()
            val size = bytes.size.toLong()
            checksum.update(bytes, 0, bytes.size)
            zipEntry.setSize(size)
            zipEntry.setCompressedSize(size)
            zipEntry.setCrc(checksum.value)
        }

        /**
         * Writes the whole array in one call, then flushes.
         */
        fun writeBlob(outputStream: OutputStream, bytes: ByteArray) {
            outputStream.write(bytes, 0, bytes.size)
            outputStream.flush()
            Log.debug(logTag, "writePhotoBlob: ${bytes.size} bytes written")
        }
    }
}
