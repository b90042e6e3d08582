package landscape

import photo.PhotoLandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo

/** Drives the landscape view: its mode, and whether it stays still. */
class LandscapeViewController(val landscapeView: PhotoLandscapeView) {
    private var static = true
    private var mode = "info"

    fun isStatic() = static

    fun setStatic(value: Boolean) {
        static = value
    }

    fun getMode() = mode

    fun setMode(value: String) {
        mode = value
    }

    /** The layer that the landscape transform moves: the view itself. */
    fun contentContainer() = landscapeView
}

open class Landscape(val info: LandscapeInfo, val view: PhotoLandscapeView) {
    val viewController = LandscapeViewController(view)

    /** "portrait" or "landscape", as the screen is. */
    var orientation = "portrait"

    val mainInfo: LandscapeInfo get() = info

    fun getDescriptor() = info

    fun requireMainInfo() = info
}
