/*
 * Tests FitnessCharacter routines by running a character through a Scene with four numbered places
 * and reading the states it logs; it also checks single animation steps directly. play turns on
 * debug logging and captures System.out. It then updates the scene in steps of 16 until the
 * character leaves, restores the stream and parses each setState line into a name and a parameter.
 * character builds one with walkSpeed 10 on a scene without a thread, for tests that drive
 * setState and advanceTrack by hand.
 */
package app.fitness

import core.Platform
import geom.Vec2
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.random.Random
import model.CharacterModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.Debug
import util.Logger

@RunWith(RobolectricTestRunner::class)
class FitnessCharacterTest {
    private val places = mapOf(1 to Vec2(0f), 2 to Vec2(400f, 0f), 8 to Vec2(150f, 20f), 9 to Vec2(200f, 20f))

    /** Runs a character until it leaves the scene; the states it printed, as "NAME param". */
    private fun play(variant: Int, mood: Mood = Mood(), inPlace: Boolean = false, index: Int = 0): List<String> {
        Debug.enabled = true
        Logger.verbose = true
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out))
        try {
            val scene = Scene(places, Platform.mainThread)
            val c = FitnessCharacter(scene, CharacterModel("f", inPlace = inPlace), variant, mood, index)
            c.initialize()
            // The loop ends only once the character has been removed from scene.characters.
            while (c in scene.characters) scene.update(16)
        } finally {
            // Restored in finally so that a failing run does not leave the runner's output
            // captured.
            System.setOut(old)
        }
        // Each match of setState(NAME, digits becomes one entry "NAME digits"; a state printed as
        // a number shows up as that number.
        return Regex("setState\\((\\w+), (\\d+)").findAll(out.toString()).map { "${it.groupValues[1]} ${it.groupValues[2]}" }.toList()
    }

    private fun character(): FitnessCharacter =
        FitnessCharacter(Scene(places), CharacterModel("f", walkSpeed = 10f), 1, Mood())

    @Test
    fun routineA() {
        // Only the first words are compared. At least two routine starts or turns must come before
        // the first 2024 entry, or before the end of the list if there is none.
        val s = play(1).map { it.substringBefore(' ') }
        val starts = listOf("START_PRESS", "PLANK_START", "SLOPES", "SIT_UP", "MOONWALK_R", "MOONWALK_L", "HEADSTAND")
        starts.forEach { n -> assertEquals(n, 1, s.count { it == n }) }
        assertEquals(2, s.count { it == "WHEEL" })
        assertTrue(s.count { it == "PRESS" } in 3..6)
        assertTrue(s.count { it == "PLANK_IDLE" } in 2..5)
        val firstBreak = s.indexOf("2024").let { if (it < 0) s.size else it }
        assertTrue(s.take(firstBreak).count { it in starts || it == "TURN" } >= 2)
        assertEquals(listOf("BREATH", "WALK_TO", "OUTFIT_OFF", "EXIT"), s.takeLast(4))
    }

    @Test
    fun outfitWalkInAndRoutines() {
        for (i in 0..3) {
            val s = play(2, Mood(Mood.MoodType.WINTER_HAT, true), index = i)
            // The walk target is expected to follow the same seeded draw for index i: place 8 or
            // place 9.
            val p = if (Random(i).nextInt(2) == 0) 8 else 9
            assertEquals(listOf("APPEAR 0", "WINTER_HAT 0", "ENTER 0", "STRETCH 0", "WALK_TO $p"), s.take(5))
            assertTrue("LOTOS1_START 0" in s && "LOTOS2_START 0" in s && "BREATH 0" !in s)
        }
        // Entries "2024 4" are dropped; after index 0 come NAKED, the four workouts in any order,
        // then BREATH.
        val s = play(0, Mood(Mood.MoodType.NAKED), inPlace = true).filter { it != "2024 4" }
        assertEquals("NAKED 0", s[1])
        assertEquals(setOf("WORKOUT1", "WORKOUT2", "WORKOUT3", "WORKOUT4"), s.subList(2, 6).map { it.substringBefore(' ') }.toSet())
        assertEquals("BREATH 0", s[6])
    }

    @Test
    fun wheelMoveSpeed() {
        val c = character()
        // Move speed follows the track position alone: each advanceTrack changes getMoveSpeed
        // without any scene update.
        c.setState(2012, 1)
        c.advanceTrack(0, 0.5f)
        assertEquals(5f, c.getMoveSpeed())
        c.advanceTrack(0, 0.6f) // wheel_idle
        assertEquals(20f, c.getMoveSpeed())
        c.advanceTrack(0, 1f) // wheel_finish
        c.advanceTrack(0, 0.5f)
        assertEquals(20f, c.getMoveSpeed())
        c.advanceTrack(0, 0.2f)
        assertEquals(0f, c.getMoveSpeed())
    }

    @Test
    fun moonwalk() {
        val c = character()
        c.setState(2014, 0)
        c.advanceTrack(0, 0.25f)
        c.update(0)
        assertEquals(217.5f, c.actor.x)
        c.advanceTrack(0, 1f)
        c.update(0)
        assertEquals(270f, c.actor.x)
        c.advanceTrack(0, 1f) // the turn ends
        assertEquals(3, c.getStateId())
        c.setState(2015, 0)
        c.advanceTrack(0, 0.75f)
        c.update(0)
        assertEquals(217.5f, c.actor.x)
    }
}
