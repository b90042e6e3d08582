package app.author

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import controls.Button
import core.Platform
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pd.DocumentFiles
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO

/** Drives the authoring activity as the host and a user would. */
object AuthorTestKit {
    /** Lets the worker thread and then the main thread run what they have, [times] times. */
    fun flush(times: Int = 12) = repeat(times) {
        val latch = CountDownLatch(1)
        Platform.getBackgroundThread().post { latch.countDown() }
        latch.await()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A JPEG, sky blue above row [horizon], dark green below. */
    fun photo(width: Int, height: Int, horizon: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, if (y < horizon) 0x87CEEB else 0x006400)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    fun startAuthoring(page: String? = null): AuthorActivity {
        val intent = Intent(Platform.context, AuthorActivity::class.java).putExtra("page", page)
        return Robolectric.buildActivity(AuthorActivity::class.java, intent).setup().get().also { flush() }
    }

    /** Answers the image picker with [photo], or cancels it when null. */
    fun answerPicker(activity: AuthorActivity, photo: ByteArray?) {
        val request = shadowOf(activity).nextStartedActivityForResult
        if (photo == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        } else {
            val file = File.createTempFile("photo", ".jpg").apply { writeBytes(photo) }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        flush()
    }

    /** Picks [photo] and takes the sky-mask server's mask with Done. */
    fun cutOut(photo: ByteArray, before: (AuthorActivity) -> Unit = {}): AuthorActivity {
        val activity = startAuthoring()
        answerPicker(activity, photo)
        before(activity)
        activity.authoringUi.skyCutoutView!!.doneButton.press()
        flush()
        return activity
    }

    fun actionButton(activity: AuthorActivity): Button = activity.window.wizard.hContainer.children.filterIsInstance<Button>().single()

    fun folder(id: String): File = File(DocumentFiles.root.uri.path!!, id)

    /** A landscape in the tree made by the app itself: photo, mask and manifest; it is selected. */
    fun seedLandscape(id: String, width: Int, height: Int, horizon: Int, manifest: String = "{}"): File {
        val dir = folder(id).apply { mkdirs() }
        File(dir, "photo.jpg").writeBytes(photo(width, height, horizon))
        val mask = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
        for (y in 0 until horizon) for (x in 0 until width) mask.raster.setSample(x, y, 0, 0xFF)
        ImageIO.write(mask, "png", File(dir, "mask.png"))
        File(dir, "landscape.ywlj").writeText(manifest)
        yo.lib.mp.model.YoModel.landscapeManager.selectedLandscapeId = id
        return dir
    }

}
