/*
 * Computes the sun's elevation for a moment and a place and, from that, the moment of the day's
 * highest sun. compute counts days from the epoch of the formulas, finds the sun's ecliptic
 * longitude, then its right ascension, declination and local hour angle, and returns the elevation
 * in degrees. computeDaylightTime samples the elevation every ten minutes over one day and keeps
 * the highest sample.
 */
package astro

import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class EarthPosition(val latitude: Double, val longitude: Double)

class SunPosition(val elevation: Double)

class SunMoonState(val sunPosition: SunPosition)

/** The sun's place in the sky, from the low-precision solar formulas of the Astronomical Almanac. */
class SunMoonStateComputer {
    fun compute(gmtMs: Long, earthPosition: EarthPosition): SunMoonState {
        // Days since 2000-01-01 12:00 UTC.
        val d = gmtMs / 86_400_000.0 - 10957.5
        // g is the mean anomaly and q the mean longitude, both in degrees before conversion.
        val g = Math.toRadians(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = Math.toRadians(23.439 - 0.00000036 * d)
        val rightAscension = atan2(cos(e) * sin(l), cos(l))
        val declination = asin(sin(e) * sin(l))
        val siderealDegrees = (280.46061837 + 360.98564736629 * d) % 360
        // The hour angle is local sidereal time minus right ascension, with east longitude counted
        // positive.
        val hourAngle = Math.toRadians(siderealDegrees + earthPosition.longitude) - rightAscension
        val lat = Math.toRadians(earthPosition.latitude)
        val elevation = asin(sin(lat) * sin(declination) + cos(lat) * cos(declination) * cos(hourAngle))
        return SunMoonState(SunPosition(Math.toDegrees(elevation)))
    }
}

object SunTimes {
    /** The GMT time of the day's highest sun, for the day that starts at [localDayStartMs]. */
    fun computeDaylightTime(computer: SunMoonStateComputer, localDayStartMs: Long, timeZone: TimeZone, earthPosition: EarthPosition): Long {
        // Moves the local day start to GMT by the zone's offset at that instant; an offset of one
        // hour makes it 3,600,000 ms earlier.
        val dayStart = localDayStartMs - timeZone.getOffset(localDayStartMs)
        val step = 10 * 60 * 1000L
        // 144 samples, 10 minutes apart, cover 24 hours; maxBy keeps the first sample with the
        // greatest elevation, so the result is only as fine as the 10-minute grid.
        return (0 until 24 * 6).map { dayStart + it * step }
            .maxBy { computer.compute(it, earthPosition).sunPosition.elevation }
    }
}
