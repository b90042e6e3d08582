/*
 * Drives a scripted fitness character. initialize queues (state, param) steps into the inherited
 * script and picks one of three randomized workout routines by variant. setState handles states of
 * 2000 and above by playing Spine animations on track 0, usually also zeroing two velocity slots,
 * and passes lower states to the base class. Each update refreshes progressScale and advances
 * track 0 for workout states. For the two moonwalk states, update instead slides the actor's X
 * across a 70-unit span beside place 9, using the entry stored in trackMoonwalk. getMoveSpeed and
 * getFitnessSpeed read the current animation to scale movement and playback.
 */
package app.fitness

import geom.Vec2
import kotlin.random.Random
import model.CharacterModel
import rs.lib.mp.spine.SpineTrackEntry
import util.Clock
import util.Debug
import util.Logger

/**
 * variant picks the routine in initialize (0 runs B, 1 runs A, 2 runs C) and, for 2, a random
 * start place. mood supplies the outfit state and whether step 1009 is queued.
 */
class FitnessCharacter(
    scene: Scene,
    actor: CharacterModel,
    private val variant: Int,
    private val mood: Mood,
    uniqueIndex: Int = 0
) : CharacterBase(scene, actor, uniqueIndex) {

    /**
     * Assigned only in setState for 2014 and 2015 and read only by update in those same states.
     * Reading it before either state has been set throws, as with any unassigned lateinit
     * property.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    /**
     * Recomputed each update as 1 / getScale(), so a scale of 2 gives 0.5. It stays 1.0 until the
     * first update.
     */
    private var progressScale: Float = 1.0f

    /**
     * Read by index: 0 to 2 are the wheel phases used by state 2012 and getMoveSpeed, 3 by 2022
     * and 5 by 2023. State 2024 uses its param as the index, so param 4 selects the sweat clip,
     * and any param outside 0 to 5 is out of range.
     */
    private val animNames = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand"
    )

    init {
        setMode(1)
    }

    /**
     * Queues all seven exercises in a shuffled order and ends with the breathing state. Repetition
     * counts come from rng, while the order comes from shuffled(), which uses Kotlin's default
     * Random rather than rng.
     */
    private fun scheduleRoutineA() {
        val rng = Random(Clock.now())
        var index = 0
        for (exercise in (0..6).shuffled()) {
            when (exercise) {
                0 -> {
                    getScript().add(Pair(2000, 0))
                    // The upper bound of nextInt is exclusive, so this queues 3 to 6 press
                    // repetitions between start and finish.
                    for (j in 0 until rng.nextInt(3, 7)) getScript().add(Pair(2002, 0))
                    getScript().add(Pair(2001, 0))
                }
                1 -> {
                    getScript().add(Pair(2004, 0))
                    // Queues 2 to 5 plank idles.
                    for (j in 0 until rng.nextInt(2, 6)) getScript().add(Pair(2005, 0))
                    getScript().add(Pair(2006, 0))
                }
                2 -> getScript().add(Pair(2011, 0))
                3 -> {
                    // count is 1 or 2. Both wheel entries share it, with state 1008 queued before
                    // each, first with param 1 and then 0.
                    val count = rng.nextInt(1, 3)
                    getScript().add(Pair(1008, 1))
                    getScript().add(Pair(2012, count))
                    getScript().add(Pair(1008, 0))
                    getScript().add(Pair(2012, count))
                }
                4 -> getScript().add(Pair(2013, 0))
                5 -> {
                    getScript().add(Pair(2014, 0))
                    getScript().add(Pair(2015, 0))
                }
                6 -> getScript().add(Pair(2023, 0))
            }
            // The first exercise is never followed by sweat. After each later one, nextFloat in
            // [0, 1) exceeds 0.4 about 60% of the time, and then a 2024 step with param 4 is
            // pushed.
            if (index >= 1 && rng.nextFloat() > 0.4f) {
                pushStep(2024, 4)
            }
            index++
        }
        addState(2003)
    }

    /**
     * Queues each of the four workouts once in shuffled order, applies the same sweat rule using
     * getRandom(), and ends with breathing.
     */
    private fun scheduleRoutineB() {
        var index = 0
        for (exercise in (0..3).shuffled()) {
            when (exercise) {
                0 -> getScript().add(Pair(2007, 0))
                1 -> getScript().add(Pair(2008, 0))
                2 -> getScript().add(Pair(2009, 0))
                3 -> getScript().add(Pair(2010, 0))
            }
            if (index >= 1 && getRandom().nextFloat() > 0.4f) {
                pushStep(2024, 4)
            }
            index++
        }
        addState(2003)
    }

    private fun scheduleRoutineC() {
        val rng = Random(Clock.now())
        // take(2) of a two-element shuffle keeps both, so only their order varies. Unlike A and B,
        // this routine queues no closing breath.
        for (exercise in (0..1).shuffled().take(2)) {
            when (exercise) {
                0 -> {
                    getScript().add(Pair(2016, 0))
                    // Queues 4 or 5 lotus idles.
                    for (j in 0 until rng.nextInt(4, 6)) getScript().add(Pair(2017, 0))
                    getScript().add(Pair(2018, 0))
                }
                1 -> {
                    getScript().add(Pair(2019, 0))
                    for (j in 0 until rng.nextInt(4, 6)) getScript().add(Pair(2020, 0))
                    // nextInt(10) < 8 holds for 8 of the 10 values, so about 80% of runs queue the
                    // levitation idle and the rest queue one more plain idle.
                    if (rng.nextInt(10) < 8) getScript().add(Pair(2021, 0)) else getScript().add(Pair(2020, 0))
                    getScript().add(Pair(2022, 0))
                }
            }
        }
    }

    /**
     * Listed clips play at progressScale, so at scale 1.25 they run at 0.8 speed. All other names
     * defer to the base class.
     */
    override fun getFitnessSpeed(track: Int, name: String): Float {
        return when (name) {
            "fitness/moon_walk",
            "fitness/workout_plank_start",
            "fitness/workout_plank_finish",
            "fitness/press_finish",
            "fitness/headstand",
            "fitness/wheel",
            "fitness/workout_1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/press_start",
            "fitness/press_anmation",
            "fitness/slopes",
            "fitness/sit_up1" -> progressScale
            else -> super.getFitnessSpeed(track, name)
        }
    }

    /**
     * Reads the animation on track 0. Wheel idle moves at twice walk speed and wheel start at
     * half. Wheel finish moves at twice walk speed only during its first 60%.
     */
    override fun getMoveSpeed(): Float {
        val currentEntry = getSpineObject().getState().getCurrent(0)
        if (currentEntry != null) {
            val animName = currentEntry.getAnimationName()
            if (animName != null) {
                // Example: a 2-second wheel finish at 1 second gives 0.5, which is below 0.6, so
                // it still moves. At 1.5 seconds it gives 0.75 and the speed drops to 0.
                val progress = currentEntry.getTrackTime() / currentEntry.getTrackDuration()
                return when (animName) {
                    animNames[0] -> getWalkSpeed() * 2.0f
                    animNames[1] -> getWalkSpeed() * 0.5f
                    animNames[2] -> if (progress < 0.6f) getWalkSpeed() * 2.0f else 0.0f
                    else -> super.getMoveSpeed()
                }
            }
        }
        // With no current entry or no animation name, the character does not move.
        return 0.0f
    }

    override fun setState(state: Int, param: Int) {
        if (Debug.enabled && isLogEnabled()) {
            Logger.log("===" + actor.name + ".setState(" + getStateName(state) + ", " + param + ")")
        }
        // Lower states are fully delegated, so this class records neither their id nor their
        // param.
        if (state < 2000) {
            super.setState(state, param)
            return
        }
        // Id and param are stored before the switch because states 2012 and 2024 read
        // getStateParam while choosing clips.
        setStateId(state)
        setStateParam(param)
        when (state) {
            2000 -> {
                playAnimation(0, "fitness/press_start", false)
                // Velocity slots 0 and 2 are reset from a zero Vec2 and slot 1 is left as is. Many
                // states repeat this pattern.
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2001 -> playAnimation(0, "fitness/press_finish", false, true)
            2002 -> playAnimation(0, "fitness/press_anmation", false, true)
            2003 -> {
                playAnimation(0, "fitness/breath_after_workout", false, true)
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2004 -> {
                playAnimation(0, "fitness/workout_plank_start", false)
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2005 -> playAnimation(0, "fitness/workout_plank_idle", false, true)
            2006 -> playAnimation(0, "fitness/workout_plank_finish", false, true)
            2007 -> {
                playAnimation(0, "fitness/workout_1", false)
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2008 -> {
                playAnimation(0, "fitness/workout_2", false)
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2009 -> {
                playAnimation(0, "fitness/workout_3", false)
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2010 -> {
                playAnimation(0, "fitness/workout_4", false)
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2011 -> {
                playAnimation(0, "fitness/slopes", false)
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2012 -> {
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
                // Plays start, then |param| idles, then finish. Param 2 gives start, idle, idle,
                // finish, and param 0 skips the loop, leaving start then finish.
                playAnimation(0, animNames[1], false)
                val length = Math.abs(getStateParam())
                if (1 <= length) {
                    for (n in 1..length) {
                        playAnimation(0, animNames[0], false, true)
                    }
                }
                playAnimation(0, animNames[2], false, true)
            }
            2013 -> {
                playAnimation(0, "fitness/sit_up1", false)
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2014 -> {
                // update reads this stored entry to place the actor, so a null return is turned
                // into an exception here.
                trackMoonwalk = playAnimation(0, "fitness/moon_walk", false) ?: error("Required value was null.")
                // Event 3 of the rotation track ends the turn
                playAnimation(0, "rotation/rotation", false, true)?.setListener(getContext().getThreadController()) { _, event, _, _ ->
                    if (event == 3) {
                        // After the rightward moonwalk, the listener sets direction 2. The
                        // leftward state sets 1.
                        setDirection(2)
                        finishTurn()
                        requestState(3)
                    }
                }
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2015 -> {
                // The leftward moonwalk also stores its entry but, unlike 2014, leaves velocity
                // untouched.
                trackMoonwalk = playAnimation(0, "fitness/moon_walk", false, true) ?: error("Required value was null.")
                playAnimation(0, "rotation/rotation", false, true)?.setListener(getContext().getThreadController()) { _, event, _, _ ->
                    if (event == 3) {
                        setDirection(1)
                        finishTurn()
                        requestState(3)
                    }
                }
            }
            2016 -> {
                playAnimation(0, "fitness/lotos_position_start", false)
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2017 -> playAnimation(0, "fitness/lotos_position_idle", false, true)
            2018 -> playAnimation(0, "fitness/lotos_position_finish", false, true)
            2019 -> {
                playAnimation(0, "fitness/lotos_face_start", false)
                getVelocity().values()[0] = Vec2(0.0f).components()[0]
                getVelocity().values()[2] = Vec2(0.0f).components()[1]
            }
            2020 -> playAnimation(0, "fitness/lotos_face_idle", false, true)
            2021 -> playAnimation(0, "fitness/lotos_face_idle_levetation", false, true)
            2022 -> playAnimation(0, animNames[3], false, true)
            2023 -> playAnimation(0, animNames[5], false)
            // The param indexes animNames. The routines push 4 here.
            2024 -> playAnimation(0, animNames[getStateParam()], false)
        }
    }

    override fun initialize() {
        // Only variant 2 can start at place 8, with one chance in two. Every other case uses place
        // 9.
        val place = if (variant == 2 && getRandom().nextInt(2) == 0) 8 else 9
        getScript().add(Pair(1001, 0))
        when (mood.getOutfit()) {
            Mood.MoodType.NAKED -> addState(1003)
            Mood.MoodType.HEADBAND -> addState(1004)
            Mood.MoodType.WINTER_HAT -> addState(1005)
            else -> {}
        }

        // When starting in place, the actor is moved straight to the place point, whose first
        // component becomes world X and second world Z. Otherwise walk-in steps are queued, ending
        // with step 14 toward that place.
        if (startsInPlace()) {
            val placePoint = getPlaces().getPlace(place).getPoint()
            actor.setWorldX(placePoint.components()[0])
            actor.setWorldZ(placePoint.components()[1])
        } else {
            addState(1007)
            if (mood.hasExtraStep()) {
                addState(1009)
            }
            pushStep(14, place)
        }

        // Any variant other than 0, 1 or 2 queues no workout, so the script goes straight to the
        // closing steps.
        when (variant) {
            0 -> scheduleRoutineB()
            1 -> scheduleRoutineA()
            2 -> scheduleRoutineC()
        }

        // Closing steps follow every routine: 14 with param 2, then 1006, then 5.
        getScript().add(Pair(14, 2))
        getScript().add(Pair(1006, 0))
        getScript().add(Pair(5, 0))
        // The base initialize runs only after every entry above is queued.
        super.initialize()
    }

    override fun update(deltaMs: Long) {
        super.update(deltaMs)
        // Refreshed after super.update so getFitnessSpeed uses the current scale.
        progressScale = 1.0f / getScale()
        // 16 ms becomes 0.016 s.
        val deltaSec = deltaMs / 1000.0f
        when (getStateId()) {
            // Workout states advance track 0 by elapsed seconds. The moonwalk states are left out
            // and drive X from the track time instead, and states below 2000 do nothing here.
            2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012, 2013, 2016, 2017, 2018, 2019, 2020, 2021, 2022, 2023, 2024 -> {
                advanceTrack(0, deltaSec)
            }
            2014 -> {
                val placePoint = getPlaces().getPlace(9).getPoint()
                val targetVec = placePoint.offset(Vec2(70.0f, 0.0f))
                val progress = trackMoonwalk.getTrackTime()
                val totalTime = progress + trackMoonwalk.getTrackRemainingTime()
                // fraction is elapsed time over time plus remaining, clamped to 0..1. Elapsed 1
                // with 3 remaining gives 0.25.
                val fraction = Math.min(Math.max(progress / totalTime, 0.0f), 1.0f)
                // Moves right from place 9 toward a point offset by (70, 0). At fraction = 0.5 the
                // actor is 35 units along.
                actor.setWorldX(placePoint.components()[0] + (targetVec.components()[0] - placePoint.components()[0]) * fraction)
            }
            2015 -> {
                val placePoint = getPlaces().getPlace(9).getPoint()
                val targetVec = placePoint.offset(Vec2(70.0f, 0.0f))
                val progress = trackMoonwalk.getTrackTime()
                val totalTime = progress + trackMoonwalk.getTrackRemainingTime()
                val fraction = Math.min(Math.max(progress / totalTime, 0.0f), 1.0f)
                // Mirrors the rightward case, running from the offset point back to place 9. At
                // fraction 0.25 X is 52.5 units from place 9's X. Only X changes.
                actor.setWorldX(targetVec.components()[0] + (placePoint.components()[0] - targetVec.components()[0]) * fraction)
            }
        }
    }

    /**
     * Resetting leaves progressScale and trackMoonwalk as they are.
     */
    override fun onReset() {}

    /**
     * Supplies labels for the debug log in setState. 2024 and all lower codes fall through to the
     * base names.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "START_PRESS"
            2001 -> "STOP_PRESS"
            2002 -> "PRESS"
            2003 -> "BREATH"
            2004 -> "PLANK_START"
            2005 -> "PLANK_IDLE"
            2006 -> "PLANK_STOP"
            2007 -> "WORKOUT1"
            2008 -> "WORKOUT2"
            2009 -> "WORKOUT3"
            2010 -> "WORKOUT4"
            2011 -> "SLOPES"
            2012 -> "WHEEL"
            2013 -> "SIT_UP"
            2014 -> "MOONWALK_R"
            2015 -> "MOONWALK_L"
            2016 -> "LOTOS1_START"
            2017 -> "LOTOS1_IDLE"
            2018 -> "LOTOS1_STOP"
            2019 -> "LOTOS2_START"
            2020 -> "LOTOS2_IDLE"
            2021 -> "LOTOS2_FLY"
            2022 -> "LOTOS2_STOP"
            2023 -> "HEADSTAND"
            else -> super.getStateName(state)
        }
    }

    /**
     * The four listed finishing clips and every clip in animNames map to the rotation clip. All
     * other names defer to the base class.
     */
    override fun resolveWalkAnim(walkAnim: String, reverses: Boolean): String {
        val isAction = when (walkAnim) {
            "fitness/workout_plank_finish", "fitness/press_finish", "fitness/breath_after_workout", "fitness/lotos_position_finish" -> true
            else -> animNames.contains(walkAnim)
        }
        return if (isAction) "rotation/rotation" else super.resolveWalkAnim(walkAnim, reverses)
    }
}
