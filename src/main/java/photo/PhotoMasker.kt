package photo

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture
import yo.lib.mp.model.landscape.LandscapeViewInfo
import kotlin.math.roundToInt

/**
 * Makes the soft-edged sky mask: the landscape's mask scaled down by the manifest's blur scale and
 * box-blurred by its blur radius (up to [MAX_RADIUS] pixels at radius 1).
 */
class PhotoMasker(private val viewInfo: LandscapeViewInfo) {
    private var texture: Texture? = null
    private var sampleSize = 1

    fun getMaskTexture() = texture

    fun getSampleSize() = sampleSize

    fun process() {
        val mask = PhotoLandscapeView.readMask(viewInfo.landscapeInfo.id) ?: return
        val src = mask.pixels ?: return
        val manifest = viewInfo.manifest
        sampleSize = maxOf(1, (1f / manifest.maskBlurScale).roundToInt())
        val w = maxOf(1, mask.width / sampleSize)
        val h = maxOf(1, mask.height / sampleSize)
        var values = IntArray(w * h) { src[(it / w) * sampleSize * mask.width + (it % w) * sampleSize].toInt() and 0xFF }
        val r = (manifest.maskBlurRadius * MAX_RADIUS).roundToInt()
        if (r > 0) {
            values = boxBlur(values, w, h, r, 1, w)
            values = boxBlur(values, h, w, r, w, 1)
        }
        texture = Texture(Rectangle(0f, 0f, w.toFloat(), h.toFloat()), ByteArray(values.size) { values[it].toByte() })
    }

    /** Averages each of [lines] lines of [length] values over 2r+1 neighbours along the line. */
    private fun boxBlur(values: IntArray, length: Int, lines: Int, r: Int, step: Int, lineStep: Int): IntArray {
        val out = IntArray(values.size)
        for (line in 0 until lines) {
            val base = line * lineStep
            for (i in 0 until length) {
                var sum = 0
                for (k in -r..r) sum += values[base + (i + k).coerceIn(0, length - 1) * step]
                out[base + i * step] = sum / (2 * r + 1)
            }
        }
        return out
    }

    fun dispose() {
        texture = null
    }

    companion object {
        private const val MAX_RADIUS = 8
    }
}
