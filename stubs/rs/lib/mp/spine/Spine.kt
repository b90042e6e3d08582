// Stand-in for the Spine animation runtime: tracks of named animations that queue, advance with time and end.
package rs.lib.mp.spine

import rs.lib.mp.thread.ThreadController

/** One animation on a track; every animation lasts [duration] seconds (a placeholder length). */
class SpineTrackEntry(private val name: String, val loop: Boolean, private val duration: Float = 1f) {
    private var time = 0f
    private var listener: ((SpineTrackEntry, Int, Int, Int) -> Unit)? = null

    fun getAnimationName() = name
    fun getTrackTime() = time
    fun getTrackDuration() = duration
    fun getTrackRemainingTime() = duration - time

    /** Events: 2 end (left the track), 3 complete (played to its end); a = track, b = 0. The listener runs on the ticking thread. */
    fun setListener(thread: ThreadController?, l: (SpineTrackEntry, Int, Int, Int) -> Unit) {
        listener = l
    }

    internal fun fire(event: Int, track: Int) = listener?.invoke(this, event, track, 0)

    /** Adds [dt] seconds; true when the animation reached its end (a loop starts over). */
    internal fun advance(dt: Float): Boolean {
        time += dt
        if (time < duration) return false
        time = if (loop) time % duration else duration
        return true
    }
}

class SpineState {
    private val tracks = HashMap<Int, ArrayDeque<SpineTrackEntry>>()

    private fun track(i: Int) = tracks.getOrPut(i) { ArrayDeque() }

    fun getCurrent(i: Int): SpineTrackEntry? = tracks[i]?.firstOrNull()

    /** Plays [e] now, or after the entries already on the track when [queue]. */
    fun play(i: Int, e: SpineTrackEntry, queue: Boolean) {
        if (!queue) clear(i)
        track(i).add(e)
    }

    fun clear(i: Int) {
        val t = track(i).toList()
        track(i).clear()
        t.forEach { it.fire(2, i) }
    }

    fun update(i: Int, dt: Float) {
        val e = getCurrent(i) ?: return
        if (!e.advance(dt)) return
        if (!e.loop) track(i).removeFirst()
        e.fire(3, i)
        if (!e.loop) e.fire(2, i)
    }
}

/** A character's skeleton: its animation state, skin and horizontal flip. */
class SpineObject {
    private val state = SpineState()
    var skin = "default"
    var flipX = false

    fun getState() = state
}
