/*
 * Reads and writes general app settings in a private shared-preferences file.
 */
package yo.lib.mp.model.options

import android.content.Context
import n5.Platform

object GeneralSettings {
    private const val COUNTER = "savedAuthorLandscapeCounter"
    private const val SKY_MASK_SERVER_URL = "skyMaskServerUrl"

    /**
     * Fetched from the context on each use.
     */
    private val prefs get() = Platform.context.getSharedPreferences("general", Context.MODE_PRIVATE)

    /**
     * Returns 0 when the counter was never saved.
     */
    fun getSavedAuthorLandscapeCounter() = prefs.getInt(COUNTER, 0)

    /**
     * apply updates memory at once and writes to disk in the background.
     */
    fun setSavedAuthorLandscapeCounter(counter: Int) = prefs.edit().putInt(COUNTER, counter).apply()

    /** The sky-mask server; by default one on this machine. */
    fun getSkyMaskServerUrl(): String = prefs.getString(SKY_MASK_SERVER_URL, null) ?: "http://localhost:8765/sky-mask"

    fun setSkyMaskServerUrl(url: String) = prefs.edit().putString(SKY_MASK_SERVER_URL, url).apply()
}
