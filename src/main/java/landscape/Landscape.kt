package landscape

import photo.PhotoLandscapeView
import rs.lib.mp.pixi.Point
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * Drives the landscape view: its mode, and whether it stays still. In "manifest" mode a finished
 * pan is written to the manifest as the pivot of the orientation: the content point at the
 * screen's left edge, halfway down.
 */
class LandscapeViewController(private val landscape: Landscape) {
    val landscapeView: PhotoLandscapeView get() = landscape.view
    private var static = true
    private var mode = "info"

    init {
        landscape.view.transformingSignal.add { onTransformingChange() }
    }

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

    private fun onTransformingChange() {
        val screen = landscapeView.parent
        if (mode != "manifest" || landscapeView.isTransforming() || screen == null) return
        val pivot = landscapeView.globalToLocal(Point(0f, screen.height / 2f), Point())
        val info = landscape.info
        val manifest = info.manifest
        val orientationInfo = manifest.getOrientationInfo(landscape.orientation) ?: LandscapeManifest.OrientationInfo()
        manifest.modifySealed {
            orientationInfo.setPivot(pivot)
            manifest.setOrientationInfo(landscape.orientation, orientationInfo)
        }
        info.requestDelta().setManifest(true)
        info.apply()
    }
}

open class Landscape(val info: LandscapeInfo, val view: PhotoLandscapeView) {
    val viewController = LandscapeViewController(this)

    /** "portrait" or "landscape", as the screen is. */
    var orientation = "portrait"

    val mainInfo: LandscapeInfo get() = info

    fun getDescriptor() = info

    fun requireMainInfo() = info
}
