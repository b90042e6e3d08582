/*
 * Posts a JPEG photo to the configured server on the task dispatcher's worker thread and keeps the
 * response body as the mask.
 */
package yo.lib.mp.model.server.ml

import n5.AppServices
import rs.lib.mp.task.BackgroundTask
import yo.lib.mp.model.options.GeneralSettings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Sends a photo to the sky-mask server and gets back the mask as PNG bytes. */
class SkyMaskInferenceServerTask(private val photo: ByteArray) : BackgroundTask(AppServices.taskDispatcher()) {
    private var mask: ByteArray? = null

    /**
     * Null until the task has succeeded.
     */
    fun getMaskByteArray() = mask

    override fun doRun() {
        val connection = URL(GeneralSettings.getSkyMaskServerUrl()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "image/jpeg")
            connection.outputStream.use { it.write(photo) }
            // Any status other than 200 throws, which BackgroundTask turns into the task's error
            // on the main thread.
            if (connection.responseCode != 200) throw IOException("Sky mask server answered ${connection.responseCode}")
            mask = connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs whether the write, the status check or the read fails.
            connection.disconnect()
        }
    }
}
