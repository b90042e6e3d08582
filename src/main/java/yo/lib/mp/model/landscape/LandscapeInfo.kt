package yo.lib.mp.model.landscape

import rs.lib.mp.event.EventSignal

/** A landscape's descriptor: its manifest and the pending changes to it. */
class LandscapeInfo(val id: String) {
    var manifest = LandscapeManifest()

    /** Set when the landscape's files changed, so the next open reads them again. */
    var isReloadPending = false

    /** Dispatched by [apply] with the changes requested since the last apply. */
    val onChange = EventSignal<LandscapeInfoDelta>()
    private var delta: LandscapeInfoDelta? = null

    val mainInfo: LandscapeInfo get() = this

    val defaultView: LandscapeViewInfo get() = LandscapeViewInfo(this)

    fun requestDelta(): LandscapeInfoDelta = delta ?: LandscapeInfoDelta(this).also { delta = it }

    fun apply() {
        val d = delta ?: return
        delta = null
        onChange.dispatch(d)
    }
}

class LandscapeInfoDelta(val info: LandscapeInfo) {
    private var manifest = false

    fun setManifest(value: Boolean) {
        manifest = value
    }

    fun isManifest() = manifest
}

class LandscapeViewInfo(val landscapeInfo: LandscapeInfo) {
    val manifest: LandscapeViewManifest get() = landscapeInfo.manifest.defaultView
}

object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()

    fun get(id: String): LandscapeInfo = infos.getOrPut(id) { LandscapeInfo(id) }

    fun getOrNull(id: String): LandscapeInfo? = infos[id]
}

/** The place a landscape is bound to on the globe. */
class GeoLandscapeBinding(val locationId: String) {
    companion object {
        fun read(landscapeId: String): GeoLandscapeBinding? = bindings[landscapeId]

        internal val bindings = HashMap<String, GeoLandscapeBinding>()
    }
}

/** Scale and pan of a landscape's content on the screen. */
class LandscapeTransform {
    var scale = 1f
    val pan = rs.lib.mp.pixi.Point()
}
