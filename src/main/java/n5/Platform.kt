/*
 * Gives core's Platform and Logger new names in this package and issues ids and the background
 * dispatcher.
 */
package n5

import core.Platform as CorePlatform

typealias Platform = CorePlatform
typealias Log = core.Logger

object AppServices {
    private var lastId = 0L

    @Synchronized
    fun newId(): String {
        // Each id is at least one more than the last and never below the clock, so two calls at
        // 1000 ms give 1000 and 1001.
        lastId = maxOf(lastId + 1, System.currentTimeMillis())
        return lastId.toString()
    }

    fun taskDispatcher() = CorePlatform.getBackgroundThread()
}
