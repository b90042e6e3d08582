/*
 * Locates the authored landscapes folder and picks the next free landscape name from a saved
 * counter.
 */
package yo.lib.mp.model.landscape

import n5.Platform
import rs.lib.mp.file.LocalFile
import yo.lib.mp.model.options.GeneralSettings
import java.io.File

object LandscapeUtils {
    class LandscapeName(val name: String, val counter: Int)

    val authoredLandscapesDir: LocalFile
        get() = LocalFile(File(Platform.context.filesDir, "authored").apply { mkdirs() }.path)

    /** The first name after the saved counter whose file doesn't exist. */
    fun findLandscapeName(exists: (String) -> Boolean): LandscapeName {
        // With a saved counter of 3 and landscape_4 taken, this returns landscape_5 and counter 5.
        // The counter is not saved here.
        var counter = GeneralSettings.getSavedAuthorLandscapeCounter()
        while (true) {
            counter++
            val name = "landscape_$counter"
            if (!exists(name)) return LandscapeName(name, counter)
        }
    }
}
