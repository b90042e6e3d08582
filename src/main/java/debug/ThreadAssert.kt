/*
 * Hands thread checking to the main thread controller's checkThread.
 */
package debug

import core.Platform

object ThreadAssert {
    fun assertThread() = Platform.mainThread.checkThread()
}
