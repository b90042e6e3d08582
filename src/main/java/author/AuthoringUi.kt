package author

import image.EncodedImage
import image.ImageData

/** What the authoring window asks of the app's UI. */
interface AuthoringUi {
    enum class PhotoSource { GALLERY }

    enum class Action { DONE, BACK }

    /** Gives the picked photo encoded in [format], or null when the user cancels. */
    fun pickPhoto(source: PhotoSource, format: ImageData.Format, callback: (EncodedImage?) -> Unit)

    /** Lets the user cut the sky out of [preview]; gives the action and the mask, if any. */
    fun cutOutSky(landscapeId: String, preview: EncodedImage, mask: EncodedImage?, callback: (Action, EncodedImage?) -> Unit)
}
