/*
 * Holds a landscape's manifest: the default view settings and per-orientation info, converted to
 * and from JSON with org.json. serializeToString writes defaultView plus an orientations object
 * keyed by name. parse reads the same shape and skips parts that are absent. Sizes and points are
 * written as doubles and read back as floats.
 */
package yo.lib.mp.model.landscape

import org.json.JSONObject
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Size

class LandscapeManifest {
    class OrientationInfo {
        /**
         * Null until set; a null size or pivot is left out of the JSON.
         */
        var undisclosedSize: Size? = null
            private set
        var pivot: Point? = null
            private set

        fun setUndisclosedSize(size: Size) {
            undisclosedSize = size
        }

        fun setPivot(point: Point) {
            pivot = point
        }
    }

    val defaultView = LandscapeViewManifest()
    private val orientations = HashMap<String, OrientationInfo>()

    val horizonLevel: Int get() = defaultView.horizonLevel

    fun getOrientationInfo(orientation: String): OrientationInfo? = orientations[orientation]

    fun setOrientationInfo(orientation: String, info: OrientationInfo) {
        orientations[orientation] = info
    }

    /**
     * Runs the block at once, with nothing done around it.
     */
    fun modifySealed(block: () -> Unit) = block()

    fun serializeToString(): String {
        val json = JSONObject()
        json.put("defaultView", defaultView.toJson())
        val orientationsJson = JSONObject()
        for ((name, info) in orientations) {
            val o = JSONObject()
            // An orientation with neither value is written as an empty object and parsed back with
            // both values null.
            info.undisclosedSize?.let { o.put("undisclosedSize", JSONObject().put("width", it.width.toDouble()).put("height", it.height.toDouble())) }
            info.pivot?.let { o.put("pivot", JSONObject().put("x", it.x.toDouble()).put("y", it.y.toDouble())) }
            orientationsJson.put(name, o)
        }
        json.put("orientations", orientationsJson)
        return json.toString()
    }

    companion object {
        fun parse(text: String): LandscapeManifest {
            // Throws JSONException when the text isn't a JSON object.
            val json = JSONObject(text)
            val manifest = LandscapeManifest()
            json.optJSONObject("defaultView")?.let { manifest.defaultView.readJson(it) }
            // Without orientations, the manifest keeps only the default view.
            val orientationsJson = json.optJSONObject("orientations") ?: return manifest
            for (name in orientationsJson.keys()) {
                val o = orientationsJson.getJSONObject(name)
                val info = OrientationInfo()
                // A size or pivot object that lacks a coordinate makes getDouble throw
                // JSONException.
                o.optJSONObject("undisclosedSize")?.let { info.setUndisclosedSize(Size(it.getDouble("width").toFloat(), it.getDouble("height").toFloat())) }
                o.optJSONObject("pivot")?.let { info.setPivot(Point(it.getDouble("x").toFloat(), it.getDouble("y").toFloat())) }
                manifest.setOrientationInfo(name, info)
            }
            return manifest
        }
    }
}

class LandscapeViewManifest {
    /** The horizon row in photo pixels, -1 when not set. */
    var horizonLevel = -1
    /**
     * Blur radius and scale drive the sky-mask blur in PhotoMasker; radius 0 rounds to no blur.
     */
    var maskBlurRadius = 0f
    var maskBlurScale = 0.2f / 0.9f
    private var wasSkyAutoMasked = false

    fun setWasSkyAutoMasked(value: Boolean) {
        wasSkyAutoMasked = value
    }

    fun isWasSkyAutoMasked() = wasSkyAutoMasked

    fun modifySealed(block: () -> Unit) = block()

    internal fun toJson(): JSONObject = JSONObject()
        .put("horizonLevel", horizonLevel)
        .put("wasSkyAutoMasked", wasSkyAutoMasked)
        .put("maskBlurRadius", maskBlurRadius.toDouble())
        .put("maskBlurScale", maskBlurScale.toDouble())

    internal fun readJson(json: JSONObject) {
        // A missing horizon becomes -1 and a missing flag becomes false, while missing blur values
        // keep their current values.
        horizonLevel = json.optInt("horizonLevel", -1)
        wasSkyAutoMasked = json.optBoolean("wasSkyAutoMasked")
        maskBlurRadius = json.optDouble("maskBlurRadius", maskBlurRadius.toDouble()).toFloat()
        maskBlurScale = json.optDouble("maskBlurScale", maskBlurScale.toDouble()).toFloat()
    }
}
