package androidutil

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration

object RsAndroidUtil {
    /** The configuration's UI mode type is television. */
    fun isTv(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /** The app is installed on external storage (SD card). */
    fun isSd(context: Context): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0
}
