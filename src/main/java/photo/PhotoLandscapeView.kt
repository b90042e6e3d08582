/*
 * Shows a landscape's photo, read from the landscape's document folder, and lets a drag move it.
 * load runs off the main thread during the open: it reads only the photo's bounds, halves the
 * resolution until the longer side fits 2048, sizes the view and the sprite at that scale, and
 * reads the mask. A down, move and up sequence pans the view by the finger's movement.
 * panStateSignal reports the start and end of a pan, and transformingSignal reports the start and
 * end of a transform, which LandscapeViewController listens to.
 */
package photo

import android.graphics.BitmapFactory
import core.Platform
import image.ImageData
import landscape.Landscape
import pd.DocumentFiles
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeTransform

/**
 * A Landscape whose view is a PhotoLandscapeView; it adds nothing of its own.
 */
class PhotoLandscape(info: LandscapeInfo, view: PhotoLandscapeView) : Landscape(info, view)

/**
 * Shows a landscape's photo with its sky mask, read from the landscape's folder. Content units are
 * photo pixels times [pixelRatio]. While pan is enabled a finger drag moves the content.
 */
class PhotoLandscapeView(private val info: LandscapeInfo) : Container() {
    /** The sky mask at photo size, one byte a pixel: 0xFF sky, 0 ground. */
    var mask: ImageData? = null

    /** A photo load still running after the landscape opened; [load] is done within the open. */
    var photoLoadTask: Task? = null
    /**
     * Content units per photo pixel: 1 at full size, 0.5 when the photo is halved.
     */
    var pixelRatio = 1f
    var contentWidth = 0f
    var contentHeight = 0f
    private var photoSprite: Sprite? = null
    val panStateSignal = Signal()
    val transformingSignal = Signal()
    private var panEnabled = false
    private var zoomEnabled = true
    private var panning = false
    /**
     * panning is set on down, while transforming is set only once a move follows, so a tap reports
     * pan state but starts no transform.
     */
    private var transforming = false
    /**
     * The last finger position; it is null outside a drag, which makes stray moves and ups do
     * nothing.
     */
    private var lastTouch: Point? = null

    init {
        onMotion.add(::onPanMotion)
    }

    fun getPhotoSprite() = photoSprite

    fun getLandscapeInfo() = info

    fun getPhotoWidth() = contentWidth.toInt()

    fun getPhotoHeight() = contentHeight.toInt()

    fun getPhotoScale() = pixelRatio

    fun applyTransform(t: LandscapeTransform) {
        // Replaces the current scale and offset rather than adding to them.
        scale = t.scale
        x = t.pan.x
        y = t.pan.y
    }

    fun setPanEnabled(value: Boolean) {
        panEnabled = value
    }

    fun isPanning() = panning

    fun isTransforming() = transforming

    fun isZoomEnabled() = zoomEnabled

    fun setZoomEnabled(value: Boolean) {
        zoomEnabled = value
    }

    /**
     * Returns panEnabled for every point, wherever it lies.
     */
    override fun hitTest(local: Point) = panEnabled

    private fun onPanMotion(e: RsMotionEvent) {
        val last = lastTouch
        when {
            e.isDown() -> {
                lastTouch = Point(e.getX(), e.getY())
                panning = true
                panStateSignal.dispatch()
            }
            e.isMove() && last != null -> {
                // Each move shifts the view by the change since the last event, and the stored
                // point is updated in place.
                x += e.getX() - last.x
                y += e.getY() - last.y
                last.x = e.getX()
                last.y = e.getY()
                // transformingSignal fires once when motion starts, not on every move.
                if (!transforming) {
                    transforming = true
                    transformingSignal.dispatch()
                }
            }
            // An up always fires transformingSignal, even after a tap with no move. Since
            // isTransforming is then false, LandscapeViewController in manifest mode writes the
            // pivot for a tap too.
            e.isUp() && last != null -> {
                lastTouch = null
                transforming = false
                transformingSignal.dispatch()
                panning = false
                panStateSignal.dispatch()
            }
        }
    }

    /** Reads the photo's size and the mask from the landscape's folder; runs on the worker thread. */
    fun load() {
        // With no photo.jpg, the view keeps a zero size, there is no sprite and mask stays null.
        val photo = readFile(info.id, "photo.jpg") ?: return
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, decoding fills only outWidth and outHeight and allocates no
        // pixels.
        BitmapFactory.decodeByteArray(photo, 0, photo.size, options)
        var sampleSize = 1
        // The sample size doubles until the longer side fits: for a 5000 by 3000 photo, 5000 and
        // then 2500 are over 2048 and 1250 is not, so sampleSize is 4 and pixelRatio 0.25.
        while (maxOf(options.outWidth, options.outHeight) / sampleSize > MAX_TEXTURE_SIZE) sampleSize *= 2
        pixelRatio = 1f / sampleSize
        contentWidth = options.outWidth * pixelRatio
        contentHeight = options.outHeight * pixelRatio
        width = contentWidth
        height = contentHeight
        photoSprite = Sprite(Texture(Rectangle(0f, 0f, contentWidth, contentHeight), photo))
        // The mask keeps the mask file's own size; pixelRatio does not scale it.
        mask = readMask(info.id)
    }

    companion object {
        private const val MAX_TEXTURE_SIZE = 2048

        /**
         * Null when the landscape's folder, the file or its input stream is missing.
         */
        fun readFile(id: String, name: String): ByteArray? {
            val dir = DocumentFiles.documentById(id) ?: return null
            val file = DocumentFiles.findFile(dir, name) ?: return null
            return Platform.context.contentResolver.openInputStream(file.uri)?.use { it.readBytes() }
        }

        /** The red channel of mask.png, one byte a pixel. */
        fun readMask(id: String): ImageData? {
            val bytes = readFile(id, "mask.png") ?: return null
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            val argb = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(argb, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // shr 16 moves the red channel of ARGB into the low byte and toByte keeps the low 8
            // bits, so red 0xFF00 0000-free pixel 0xFFFF0000 gives 0xFF and black gives 0.
            val pixels = ByteArray(argb.size) { (argb[it] shr 16).toByte() }
            return ImageData(bitmap.width, bitmap.height, pixels)
        }
    }
}
