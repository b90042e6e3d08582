package image

/** An encoded image (JPEG or PNG bytes) with its size, -1 when unknown. */
class PhotoData(val data: ByteArray, val width: Int, val height: Int)

typealias EncodedImage = PhotoData

/** A decoded one-byte-a-pixel image, such as a sky mask. */
class ImageData(val width: Int, val height: Int, val pixels: ByteArray?) {
    enum class Format { JPEG }
}
