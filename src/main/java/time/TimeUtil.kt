package time

import java.util.TimeZone

/** Local times are milliseconds shifted by the time zone's offset. */
object TimeUtil {
    const val DAY_MS = 24 * 3600 * 1000L

    fun getLocalNow(timeZone: TimeZone): Long = toLocalTime(System.currentTimeMillis(), timeZone)

    fun trimToDay(localMs: Long): Long = localMs - Math.floorMod(localMs, DAY_MS)

    fun toLocalTime(gmtMs: Long, timeZone: TimeZone): Long = gmtMs + timeZone.getOffset(gmtMs)
}
