/*
 * Puts the authoring UI on Android in two parts. Picking a photo sends an ACTION_GET_CONTENT
 * intent and keeps the callback until the activity hands the result to onActivityResult. That
 * method reads the bytes, decodes them to learn the size, and re-encodes any data that does not
 * start with the JPEG marker. Sky cutout builds a wizard and a SkyCutoutView, puts the view on the
 * window's stage, and takes it off again when the wizard finishes. window must be set before
 * cutOutSky is called.
 */
package app.author

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.author.wizard.AuthorLandscapeWizard
import author.AuthoringUi
import controls.Button
import i18n.I18n
import image.EncodedImage
import image.ImageData
import image.PhotoData
import rs.lib.mp.pixi.Container
import ui.TextLabel
import java.io.ByteArrayOutputStream

/**
 * The sky cutout screen: what the cutout wizard says, its error with Retry, and Done and Back.
 */
class SkyCutoutView(val wizard: AuthorLandscapeWizard) : Container() {
    /**
     * The detecting message and the error label take turns: showError shows one and hides the
     * other.
     */
    val messageLabel = label(wizard.getDetectingMessage())
    val privacyLabel = label(wizard.getPrivacyNote())
    val errorLabel = label("")
    /**
     * Retry is visible only while the wizard's error state is non-null.
     */
    val retryButton = button("Retry") { wizard.retryInference() }
    val doneButton = button("Done") { wizard.complete() }
    val backButton = button("Back") { wizard.goBack() }

    init {
        // Hides the error label and Retry before the first change of the error state arrives.
        showError(null)
        wizard.getErrorState().onChange.add(::showError)
    }

    private fun showError(error: Any?) {
        // An error shows as the translated word Error, a colon and the error's string form, and
        // null clears the text.
        errorLabel.getTextField().setText(if (error == null) "" else "${I18n.translate("Error")}: $error")
        errorLabel.setVisible(error != null)
        retryButton.setVisible(error != null)
        messageLabel.setVisible(error == null)
    }

    /**
     * Labels and buttons are added as children in the order the properties are declared.
     */
    private fun label(text: String) = TextLabel().also {
        it.getTextField().setText(text)
        addChild(it)
    }

    private fun button(text: String, action: () -> Unit) = Button().also {
        it.getLabel().setText(I18n.translate(text))
        it.onAction.add { action() }
        addChild(it)
    }
}

/** The app's authoring UI on Android: the system's image picker and the sky cutout screen. */
class AndroidAuthoringUi(private val activity: Activity) : AuthoringUi {
    lateinit var window: AuthorWindow
    private var photoCallback: ((EncodedImage?) -> Unit)? = null
    var skyCutoutView: SkyCutoutView? = null
        private set

    override fun pickPhoto(source: AuthoringUi.PhotoSource, format: ImageData.Format, callback: (EncodedImage?) -> Unit) {
        // Only one pick is pending at a time: a second call replaces the callback, and the earlier
        // callback is never called.
        photoCallback = callback
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(intent, PICK_PHOTO)
    }

    /** The picker's answer, handed on by the activity. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with another request code, or arriving with no pending pick, are ignored; the
        // callback is cleared before any work, so it runs at most once.
        if (requestCode != PICK_PHOTO) return
        val callback = photoCallback ?: return
        photoCallback = null
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) return callback(null)
        var bytes = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return callback(null)
        // Decoding gives the width and height, and yields null for bytes that are not an image.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return callback(null)
        // JPEG data begins with 0xFF 0xD8, so anything else, such as a PNG, which begins with
        // 0x89, is re-encoded as JPEG at quality 90.
        if (bytes.size < 3 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) {
            // Not a JPEG yet: encode it as one.
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            bytes = out.toByteArray()
        }
        callback(PhotoData(bytes, bitmap.width, bitmap.height))
    }

    override fun cutOutSky(landscapeId: String, preview: EncodedImage, mask: EncodedImage?, callback: (AuthoringUi.Action, EncodedImage?) -> Unit) {
        val wizard = AuthorLandscapeWizard()
        val view = SkyCutoutView(wizard)
        val stage = window.ui.stage
        // When the wizard finishes, the view leaves the stage, skyCutoutView goes back to null and
        // the wizard is disposed.
        wizard.finishCallback = {
            stage.removeChild(view)
            skyCutoutView = null
            wizard.dispose()
        }
        // The view is already listening to the wizard's error state from its init, and it is on
        // the stage before inference is requested.
        wizard.start(landscapeId, preview, mask, callback)
        stage.addChild(view)
        skyCutoutView = view
        wizard.ensureMaskInference()
    }

    companion object {
        /**
         * The request code that onActivityResult checks to tell the picker's result from other
         * activity results.
         */
        const val PICK_PHOTO = 1
    }
}
