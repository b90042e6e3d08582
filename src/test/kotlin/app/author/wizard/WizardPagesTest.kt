/*
 * Exercises the wizard pages: navigation in a new landscape, finishing edits of a seeded
 * landscape, the horizon drag limits, panning on the pan-and-crop page and the sky-edge slider's
 * background mask runs. Tests either cut out a fresh photo against a short-lived SkyMaskServer or
 * seed a landscape folder and open the wizard straight on a page. They act through the stage with
 * synthetic motion events and read results back from the saved landscape.ywlj. Latches on the
 * background thread hold the worker so several slider changes pile up before a run starts, and
 * DebugOptions is switched off after every test because one test enables it.
 */
package app.author.wizard

import app.author.AuthorActivity
import app.author.AuthorTestKit.actionButton
import app.author.AuthorTestKit.cutOut
import app.author.AuthorTestKit.flush
import app.author.AuthorTestKit.folder
import app.author.AuthorTestKit.photo
import app.author.AuthorTestKit.seedLandscape
import app.author.AuthorTestKit.startAuthoring
import android.os.Looper
import controls.Button
import core.Platform
import options.DebugOptions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.ui.LayoutBox
import server.SkyMaskServer
import widgets.RsSlider
import yo.lib.mp.model.options.GeneralSettings
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class WizardPagesTest {
    @After
    fun tearDown() {
        DebugOptions.enabled = false
    }

    /**
     * Posts a task that blocks the background thread until the returned latch is counted down;
     * work posted after it waits, so the test decides when the next run may start.
     */
    private fun blockWorker() = CountDownLatch(1).also { gate -> Platform.getBackgroundThread().post { gate.await() } }

    private fun manifest(id: String) = JSONObject(File(folder(id), "landscape.ywlj").readText())

    /**
     * Sends the first point with action code 0 and the following ones with 2, then a code 1 event
     * at the last point, and drains pending work with flush.
     */
    private fun drag(activity: AuthorActivity, vararg points: Pair<Float, Float>) {
        val stage = activity.window.ui.stage
        points.forEachIndexed { i, (x, y) -> stage.dispatchMotion(RsMotionEvent(if (i == 0) 0 else 2, x, y)) }
        stage.dispatchMotion(RsMotionEvent(1, points.last().first, points.last().second))
        flush()
    }

    /**
     * The screen must hold exactly one ControlBox, and its content is the slider; single() throws
     * otherwise.
     */
    private fun slider(activity: AuthorActivity) = activity.window.ui.screen.children.filterIsInstance<rs.lib.mp.ui.ControlBox>().single().getContent() as RsSlider

    @Test
    fun navigationBackDoneAndCancel() {
        val server = SkyMaskServer().start()
        GeneralSettings.setSkyMaskServerUrl(server.url)
        val activity = cutOut(photo(160, 240, 64))
        // The server is stopped right after the cutout, so none of the later pages may need it.
        server.stop()
        val wizard = activity.window.wizard
        val id = wizard.requireLandscapeId()
        val row = wizard.hContainer.children[0] as LayoutBox
        // In a new landscape the row holds a single button, and pressing it opens the horizon
        // step.
        assertEquals(1, row.children.size)
        (row.children[0] as Button).press()
        flush()
        assertTrue(wizard.currentPage is HorizonLevelStep)
        assertEquals("Done", actionButton(activity).getLabel().getText())
        actionButton(activity).press()
        flush()
        assertTrue(wizard.currentPage is SkyEdgePage)
        assertEquals("Next", actionButton(activity).getLabel().getText())
        actionButton(activity).press()
        flush()
        // The first goBack returns to the sky edge page at once; after the second one is flushed,
        // the wizard reaches the photo step and the landscape folder is gone.
        assertTrue(wizard.goBack())
        assertTrue(wizard.currentPage is SkyEdgePage)
        assertTrue(wizard.goBack())
        flush()
        assertTrue(wizard.currentPage is PhotoLandscapeStep)
        assertFalse(folder(id).exists())
        // Cancel stops the wizard and clears its page at once, but the wizard's container leaves
        // the bottom bar only after the flush.
        activity.window.ui.screen.controls.secondaryButton.press()
        assertFalse(wizard.isRunning())
        assertEquals(null, wizard.currentPage)
        assertTrue(activity.isFinishing)
        flush()
        assertTrue(activity.window.ui.screen.bottomBar().children.none { it === wizard.hContainer })
    }

    @Test
    fun editModeFinishesEachPageOnce() {
        for (page in listOf("horizon", "skyEdge", "panAndCrop")) {
            // Seeding again on each pass overwrites landscape edit, so every page starts from the
            // same seeded state.
            seedLandscape("edit", 160, 240, 100)
            val activity = startAuthoring(page)
            // When the wizard is opened on a single page for editing, its action already reads
            // Finish, so one change and one press end the activity.
            assertEquals("Finish", actionButton(activity).getLabel().getText())
            when (page) {
                "horizon" -> drag(activity, 160f to 183f * 1.958f, 160f to 100f)
                "skyEdge" -> slider(activity).drag(0.5f)
                else -> drag(activity, 100f to 200f, 120f to 150f)
            }
            actionButton(activity).press()
            flush()
            assertTrue(activity.isFinishing)
            assertFalse(activity.window.wizard.isRunning())
            assertTrue(activity.window.ui.screen.bottomBar().children.none { it === activity.window.wizard.hContainer })
            // The horizon drag must save level 51, the slider at 0.5 must save maskBlurRadius 0.5,
            // and pan and crop must add a portrait pivot.
            val saved = manifest("edit")
            when (page) {
                "horizon" -> assertEquals(51, saved.getJSONObject("defaultView").getInt("horizonLevel"))
                "skyEdge" -> assertEquals(0.5, saved.getJSONObject("defaultView").getDouble("maskBlurRadius"), 1e-6)
                else -> assertTrue(saved.getJSONObject("orientations").getJSONObject("portrait").has("pivot"))
            }
        }
    }

    @Test
    fun horizonLineStartsAt80PercentAndIsClamped() {
        seedLandscape("h", 160, 240, 100)
        val activity = startAuthoring("horizon")
        val screen = activity.window.ui.screen
        val thumb = screen.children.filterIsInstance<Sprite>().single()
        // The thumb starts at 80 percent of the photo height, 0.8 × 240 = 192, scaled so that 160
        // by 240 fits the screen; level 192 is also saved as soon as the page opens.
        val scale = minOf(screen.width / 160, screen.height / 240)
        assertEquals(192 * scale, thumb.y, 0.01f)
        assertEquals(192, manifest("h").getJSONObject("defaultView").getInt("horizonLevel"))
        // Left of the thumb's centre, right after opening: the hit rect spans the whole row.
        drag(activity, screen.width / 2 - 10 to thumb.y, 160f to 50 * scale)
        // A drag to 50 × scale saves level 50; the next drags go past the top and the bottom and
        // clamp the level to 0 and 240.
        assertEquals(50, manifest("h").getJSONObject("defaultView").getInt("horizonLevel"))
        drag(activity, 160f to thumb.y, 160f to -40f)
        assertEquals(0, manifest("h").getJSONObject("defaultView").getInt("horizonLevel"))
        drag(activity, 160f to thumb.y, 160f to screen.height + 40)
        assertEquals(240, manifest("h").getJSONObject("defaultView").getInt("horizonLevel"))
    }

    @Test
    fun panAndCropPansWhileOpen() {
        seedLandscape("p", 160, 240, 100)
        val activity = startAuthoring("panAndCrop")
        val screen = activity.window.ui.screen
        val stage = activity.window.ui.stage
        val view = screen.landscapeView()
        assertTrue(screen.hintPanel.isVisible())
        // The code 0 event hides the hint. The code 2 move of +30 in x shifts the view to x 30 and
        // hides both buttons until the code 1 event brings them back.
        stage.dispatchMotion(RsMotionEvent(0, 100f, 200f))
        assertFalse(screen.hintPanel.isVisible())
        stage.dispatchMotion(RsMotionEvent(2, 130f, 190f))
        assertFalse(screen.controls.primaryButton.isVisible() || screen.controls.secondaryButton.isVisible())
        assertEquals(30f, view.x, 0.01f)
        stage.dispatchMotion(RsMotionEvent(1, 130f, 190f))
        assertTrue(screen.hintPanel.isVisible() && screen.controls.primaryButton.isVisible())
        // Once the page has been left, another drag no longer moves the view, which stays at 30.
        actionButton(activity).press()
        flush()
        assertFalse(screen.hintPanel.isVisible())
        stage.dispatchMotion(RsMotionEvent(0, 100f, 200f))
        stage.dispatchMotion(RsMotionEvent(2, 150f, 200f))
        assertEquals(30f, view.x, 0.01f)
    }

    @Test
    fun skyEdgeSliderStoresBlurAndCoalescesReruns() {
        DebugOptions.enabled = true
        seedLandscape("s", 160, 240, 100)
        val activity = startAuthoring("skyEdge")
        val row = activity.window.wizard.hContainer.children[0] as LayoutBox
        // Here the row holds two buttons, against one in the navigation test.
        assertEquals(2, row.children.size)
        val slider = slider(activity)
        val sprite = activity.window.ui.screen.landscapeView().getPhotoSprite()!!
        // The slider is held pressed and the worker is blocked before any drag, so all three
        // values arrive while no run has started.
        slider.press()
        var gate = blockWorker()
        slider.drag(0.2f)
        slider.drag(0.3f)
        slider.drag(0.5f)
        gate.countDown()
        // Waiting on a latch posted behind the worker's queue proves that the first run has
        // finished on the background thread.
        CountDownLatch(1).also { l -> Platform.getBackgroundThread().post { l.countDown() } }.await()
        // The first run has ended; its rerun waits behind the gate.
        gate = blockWorker()
        // Idling the main looper applies the first run's mask before the rerun is released.
        shadowOf(Looper.getMainLooper()).idle()
        val first = sprite.getMaskTexture()
        gate.countDown()
        flush()
        val second = sprite.getMaskTexture()
        // The released rerun gives a new texture, and the next flush leaves it unchanged, so the
        // three drags caused only two runs.
        assertNotEquals(first, second)
        flush()
        assertTrue(second === sprite.getMaskTexture())
        // The photo view stays hidden while the slider is pressed and comes back on release.
        assertFalse(activity.window.ui.screen.getPhotoView().isVisible())
        slider.release()
        flush()
        assertTrue(activity.window.ui.screen.getPhotoView().isVisible())
        val view = manifest("s").getJSONObject("defaultView")
        assertEquals(0.5, view.getDouble("maskBlurRadius"), 1e-6)
        // maskBlurRadius keeps the last value, 0.5, while maskBlurScale is expected from the first
        // drag: (0.2 − 0.05) / 0.9 ≈ 0.1667.
        assertEquals((0.2 - 0.05) / 0.9, view.getDouble("maskBlurScale"), 1e-6)
        // Leaving the page while a run waits and a rerun is pending starts no further run.
        gate = blockWorker()
        slider.drag(0.6f)
        slider.drag(0.7f)
        actionButton(activity).press()
        shadowOf(Looper.getMainLooper()).idle()
        gate.countDown()
        flush()
        assertTrue(second === sprite.getMaskTexture())
    }
}
