/*
 * Remembers which landscape is selected, or null when none is.
 */
package yo.lib.mp.model.landscape

class LandscapeManager {
    var selectedLandscapeId: String? = null
}
