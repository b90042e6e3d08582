/*
 * Runs a scripted character step by step. The script is a queue of (state, param) pairs;
 * initialize resets the character and applies the first step. On each scene tick, update takes the
 * next step in mode 1 once the current one is done, then moves the actor by its velocity. setState
 * applies a step: entering or leaving the scene, skins, placement, turns, a stretch animation, or
 * a walk to a numbered place whose starting animation comes from resolveWalkAnim. Track 0 advances
 * by the tick time unless update has already advanced a track itself.
 */
package app.fitness

import geom.Vec2
import geom.Vec3
import kotlin.random.Random
import model.CharacterModel
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * A scripted character: it plays its script, a queue of (state, parameter) steps, one step after
 * another; a step is done when track 0 has played out (a walk: when the actor has arrived).
 */
abstract class CharacterBase(private val scene: Scene, val actor: CharacterModel, uniqueIndex: Int) {
    private val script = ArrayDeque<Pair<Int, Int>>()
    private val spine = SpineObject()
    private val velocity = Vec3()
    // Seeded by the index, so a scene replays the same choices.
    private val random = Random(uniqueIndex)
    private var mode = 0
    private var stateId = 0
    private var stateParam = 0
    private var direction = 1
    private var target: Vec2? = null
    /**
     * The name of the last animation played on any track; setState passes it to resolveWalkAnim as
     * the previous walk.
     */
    private var lastAnim = ""
    /**
     * Set by advanceTrack and cleared at the start of each tick, so tick knows whether update
     * moved a track.
     */
    private var advanced = false

    fun getScript() = script
    fun addState(state: Int) = pushStep(state, 0)
    fun pushStep(state: Int, param: Int) = script.add(Pair(state, param))
    fun getStateId() = stateId
    fun setStateId(state: Int) { stateId = state }
    fun getStateParam() = stateParam
    fun setStateParam(param: Int) { stateParam = param }
    fun getSpineObject() = spine
    fun getVelocity() = velocity
    fun getRandom() = random
    fun getPlaces() = scene
    fun getContext() = scene
    fun getScale() = actor.scale
    fun getWalkSpeed() = actor.walkSpeed
    fun isLogEnabled() = actor.log
    fun startsInPlace() = actor.inPlace

    /** Mode 1 plays the script; mode 0 stands still. */
    fun setMode(m: Int) { mode = m }

    /** 1 faces +x, 2 faces -x; the skeleton turns at [finishTurn]. */
    fun setDirection(d: Int) { direction = d }
    fun finishTurn() { spine.flipX = direction == 2 }

    fun requestState(state: Int) = setState(state, 0)

    fun playAnimation(track: Int, name: String, loop: Boolean, queue: Boolean = false): SpineTrackEntry {
        // lastAnim is updated for every track, not only track 0.
        lastAnim = name
        return SpineTrackEntry(name, loop).also { spine.getState().play(track, it, queue) }
    }

    /** Moves the track's time on by [sec], at the animation's speed. */
    fun advanceTrack(track: Int, sec: Float) {
        advanced = true
        // advanced is set even when the track is empty, so tick will not advance track 0 again in
        // the same tick.
        val e = spine.getState().getCurrent(track) ?: return
        // At the default fitness speed of 1, a 16 ms tick moves the track on by 0.016 s.
        spine.getState().update(track, sec * getFitnessSpeed(track, e.getAnimationName()))
    }

    /** The scene's tick: update, and track 0 moves on by itself unless update advanced it. */
    internal fun tick(ms: Long) {
        advanced = false
        update(ms)
        // ms / 1000f turns milliseconds into seconds: 16 ms becomes 0.016 s.
        if (!advanced) advanceTrack(0, ms / 1000f)
    }

    open fun getFitnessSpeed(track: Int, name: String) = 1f
    /**
     * Only state 14, the walk, moves the actor; every other state has speed 0 unless a subclass
     * overrides this.
     */
    open fun getMoveSpeed() = if (stateId == 14) getWalkSpeed() else 0f

    /** The animation that starts a walk after [walkAnim]: a turn when the walk [reverses]. */
    open fun resolveWalkAnim(walkAnim: String, reverses: Boolean) = if (reverses) "rotation/rotation" else WALK

    abstract fun onReset()

    open fun initialize() {
        onReset()
        nextStep()
    }

    private fun nextStep() {
        // An empty script leaves the current state as it is.
        val (state, param) = script.removeFirstOrNull() ?: return
        setState(state, param)
    }

    /**
     * A walk is done when the actor stands exactly on the target, which update makes possible by
     * snapping onto it; any other step is done when track 0 has no current entry.
     */
    private fun stepDone() = if (stateId == 14) target!!.x == actor.x && target!!.y == actor.z
        else spine.getState().getCurrent(0) == null

    open fun update(deltaMs: Long) {
        // Only mode 1 moves the script on; in mode 0 the current step keeps running.
        if (mode == 1 && stepDone()) nextStep()
        val sec = deltaMs / 1000f
        val speed = getMoveSpeed()
        val v = velocity.values()
        val t = target
        if (stateId == 14 && t != null) {
            val dx = t.x - actor.x
            val dz = t.y - actor.z
            val dist = Math.hypot(dx.toDouble(), dz.toDouble()).toFloat()
            // If this tick would reach or pass the target, the actor snaps onto it, track 0 is
            // cleared and velocity is zeroed. At speed 40 and 16 ms, any distance of 0.64 or less
            // ends the walk.
            if (dist <= speed * sec) {
                actor.setWorldX(t.x)
                actor.setWorldZ(t.y)
                spine.getState().clear(0)
                v.fill(0f)
            } else {
                // Velocity is the unit direction times speed: from (0, 40) to (400, 40) at speed
                // 40, v = (40, 0).
                v[0] = dx / dist * speed
                v[2] = dz / dist * speed
            }
        } else {
            // The sign of the velocity follows direction, with 2 going to -x.
            v[0] = if (direction == 2) -speed else speed
            v[2] = 0f
        }
        actor.x += v[0] * sec
        actor.z += v[2] * sec
    }

    open fun setState(state: Int, param: Int) {
        setStateId(state)
        setStateParam(param)
        when (state) {
            // 1001 joins the scene's tick list and 5 leaves it, which ends the loop in the example
            // main.
            1001 -> scene.characters.add(this)
            1003 -> spine.skin = "naked"
            1004 -> spine.skin = "headband"
            1005 -> spine.skin = "winter_hat"
            1006 -> spine.skin = "default"
            // 1007 places the actor on place 1; getPlace throws for a number that is not in the
            // scene's map.
            1007 -> getPlaces().getPlace(1).getPoint().let { actor.setWorldX(it.x); actor.setWorldZ(it.y) }
            1008 -> {
                // A param of 1 faces +x; any other param faces -x.
                setDirection(if (param == 1) 1 else 2)
                finishTurn()
            }
            1009 -> playAnimation(0, "mini_scene/stretch", false)
            14 -> {
                val t = getPlaces().getPlace(param).getPoint()
                target = t
                // The character faces -x only when the target lies strictly to the left; a target
                // at the same x faces +x.
                val d = if (t.x < actor.x) 2 else 1
                // When the facing reverses, the default resolveWalkAnim gives rotation/rotation,
                // which plays once with the looping walk queued after it. Otherwise the walk
                // starts at once.
                val anim = resolveWalkAnim(lastAnim, d != direction)
                setDirection(d)
                finishTurn()
                if (anim != WALK) playAnimation(0, anim, false)
                playAnimation(0, WALK, true, anim != WALK)
            }
            5 -> scene.characters.remove(this)
        }
    }

    /**
     * Unknown states fall back to their number as text, so 7 gives "7".
     */
    open fun getStateName(state: Int) = when (state) {
        3 -> "IDLE"
        5 -> "EXIT"
        14 -> "WALK_TO"
        1001 -> "APPEAR"
        1003 -> "NAKED"
        1004 -> "HEADBAND"
        1005 -> "WINTER_HAT"
        1006 -> "OUTFIT_OFF"
        1007 -> "ENTER"
        1008 -> "TURN"
        1009 -> "STRETCH"
        else -> "$state"
    }

    companion object {
        /**
         * Also what resolveWalkAnim returns when no turn is needed; setState compares against it
         * to decide whether the walk is queued.
         */
        const val WALK = "walk/walk"
    }
}
