/*
 * Process-wide model: the disk repository set at start, and one landscape manager.
 */
package yo.lib.mp.model

import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscape.LandscapeManager

object YoModel {
    /** Set at the app's start. */
    lateinit var landscapeDiskRepository: LandscapeDiskRepository

    val landscapeManager = LandscapeManager()
}
