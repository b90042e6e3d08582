/*
 * Tells whether the device is a TV, read afresh from the app context on each access.
 */
package device

import androidutil.RsAndroidUtil
import core.Platform

object DeviceProfile {
    val isTv: Boolean get() = RsAndroidUtil.isTv(Platform.context)
}
