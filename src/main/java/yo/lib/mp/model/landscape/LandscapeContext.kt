/*
 * Ties a landscape to a location and a moment. MomentController holds either live time or a fixed
 * local time, and MomentModel computes the sun and moon state for that moment from the location's
 * position.
 */
package yo.lib.mp.model.landscape

import astro.EarthPosition
import astro.SunMoonState
import astro.SunMoonStateComputer
import landscape.Landscape
import java.util.TimeZone

class LocationInfo(val timeZone: TimeZone, val earthPosition: EarthPosition) {
    val sunMoonStateComputer = SunMoonStateComputer()
}

class Location(private val info: LocationInfo) {
    fun requireInfo() = info
}

/** The moment shown: live, or a fixed local time at the location. */
class MomentController(private val location: Location) {
    private var localTimeMs: Long? = null

    val isLive: Boolean get() = localTimeMs == null

    fun goLive() {
        localTimeMs = null
    }

    fun setInstantLocalTimeMs(ms: Long) {
        localTimeMs = ms
    }

    fun getGmtMs(): Long {
        val local = localTimeMs ?: return System.currentTimeMillis()
        val timeZone = location.requireInfo().timeZone
        // Converts local time to GMT by taking the offset at a GMT guess of local minus the raw
        // offset. For example, UTC+2 with no daylight saving turns local 12:00 into 10:00.
        return local - timeZone.getOffset(local - timeZone.rawOffset)
    }
}

class MomentAstro(val sunMoonState: SunMoonState)

class MomentModel(private val location: Location) {
    val momentController = MomentController(location)

    val astro: MomentAstro
        get() {
            val info = location.requireInfo()
            // Computed anew on each read, from the current moment.
            return MomentAstro(info.sunMoonStateComputer.compute(momentController.getGmtMs(), info.earthPosition))
        }
}

/** What a landscape is shown in: its place, the moment, and the landscape itself. */
class LandscapeContext(private val location: Location) {
    private val momentModel = MomentModel(location)
    private var dragEnabled = true
    /**
     * lateinit, so reading it before LandscapeScreen.setLandscape or another assignment throws.
     */
    lateinit var landscape: Landscape

    fun location() = location

    fun momentModel() = momentModel

    fun isDragEnabled() = dragEnabled

    fun setDragEnabled(value: Boolean) {
        dragEnabled = value
    }
}
