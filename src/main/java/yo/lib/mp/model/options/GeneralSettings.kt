package yo.lib.mp.model.options

import android.content.Context
import n5.Platform

object GeneralSettings {
    private const val COUNTER = "savedAuthorLandscapeCounter"

    private val prefs get() = Platform.context.getSharedPreferences("general", Context.MODE_PRIVATE)

    fun getSavedAuthorLandscapeCounter() = prefs.getInt(COUNTER, 0)

    fun setSavedAuthorLandscapeCounter(counter: Int) = prefs.edit().putInt(COUNTER, counter).apply()
}
