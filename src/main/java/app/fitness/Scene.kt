package app.fitness

import geom.Vec2
import rs.lib.mp.thread.ThreadController

class Place(private val point: Vec2) {
    fun getPoint() = point
}

/**
 * The characters' stage: its numbered places (1 the way in, 2 the way out) and the tick of the
 * characters on it. [thread] is the thread that animation listeners belong to; none on a plain JVM.
 */
class Scene(points: Map<Int, Vec2>, private val thread: ThreadController? = null) {
    private val places = points.mapValues { Place(it.value) }
    val characters = mutableListOf<CharacterBase>()

    fun getPlace(n: Int) = places.getValue(n)

    fun getThreadController() = thread

    fun update(ms: Long) {
        for (c in characters.toList()) c.tick(ms)
    }
}
