/*
 * Drives the new-landscape authoring flow against a local sky-mask server and checks what lands on
 * disk, in the wizard and in the selected landscape. Each test instance starts its own
 * SkyMaskServer when constructed, setUp points GeneralSettings at its URL and tearDown stops it,
 * so every test begins with a reachable server unless it overrides the URL. The cutOut helper runs
 * the picker and cutout steps through AuthorTestKit and parses the saved landscape.ywlj manifest.
 * The tests then check that manifest together with the wizard's current page and action button.
 */
package app.author.wizard

import app.author.AuthorActivity
import app.author.AuthorTestKit
import app.author.AuthorTestKit.actionButton
import app.author.AuthorTestKit.answerPicker
import app.author.AuthorTestKit.flush
import app.author.AuthorTestKit.folder
import app.author.AuthorTestKit.photo
import app.author.AuthorTestKit.startAuthoring
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pd.DocumentFiles
import server.SkyMaskServer
import time.TimeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import java.io.File
import java.net.ServerSocket
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class NewLandscapeTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server whose request
     * count starts from zero.
     */
    private val server = SkyMaskServer().start()

    @Before
    fun setUp() = GeneralSettings.setSkyMaskServerUrl(server.url)

    @After
    fun tearDown() = server.stop()

    /** Cuts the sky out of [photo]; gives the saved manifest. */
    private fun cutOut(photo: ByteArray, before: (AuthorActivity) -> Unit = {}): Pair<AuthorActivity, JSONObject> {
        val activity = AuthorTestKit.cutOut(photo, before)
        // The manifest is read from the folder of the landscape id the wizard holds once the
        // cutout is done, so that id must be set by then.
        val file = File(folder(activity.window.wizard.requireLandscapeId()), "landscape.ywlj")
        return activity to JSONObject(file.readText())
    }

    @Test
    fun newLandscapeFromPhotoEndsSelected() {
        val (activity, manifest) = cutOut(photo(160, 240, 64))
        val wizard = activity.window.wizard
        val id = wizard.requireLandscapeId()
        // The cutout must make exactly one mask request.
        assertEquals(1, server.requests)
        assertEquals(setOf("landscape.ywlj", "photo.jpg", "mask.png"), folder(id).list()!!.toSet())
        val view = manifest.getJSONObject("defaultView")
        assertTrue(view.getBoolean("wasSkyAutoMasked"))
        // With 64 as the photo's third argument, the saved horizon level must be 63, give or take
        // 2.
        assertEquals(63.0, view.getInt("horizonLevel").toDouble(), 2.0)
        assertTrue(wizard.currentPage is SkyEdgePage)
        // Next leads to pan and crop, whose action reads Finish; finishing selects the new
        // landscape, stops the wizard and closes the activity.
        actionButton(activity).press()
        flush()
        assertTrue(wizard.currentPage is PanAndCropScreen)
        assertEquals("Finish", actionButton(activity).getLabel().getText())
        actionButton(activity).press()
        flush()
        assertEquals(id, YoModel.landscapeManager.selectedLandscapeId)
        assertFalse(wizard.isRunning())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun highHorizonGetsOrientationInfoAndNoSkyNoLevel() {
        val high = cutOut(photo(160, 240, 40)).second
        val pivot = high.getJSONObject("orientations").getJSONObject("portrait").getJSONObject("pivot")
        assertEquals(120.0, pivot.getDouble("y"), 0.1)
        // A photo made with 0 as its third argument gives horizonLevel -1 and an empty
        // orientations object.
        val noSky = cutOut(photo(160, 240, 0)).second
        assertEquals(-1, noSky.getJSONObject("defaultView").getInt("horizonLevel"))
        assertEquals(0, noSky.getJSONObject("orientations").length())
    }

    @Test
    fun cancelledPickerLeavesNoLandscape() {
        val activity = startAuthoring()
        answerPicker(activity, null)
        assertFalse(activity.window.wizard.isRunning())
        // When the picker answers null, nothing is created under the document root.
        assertEquals(0, DocumentFiles.root.listFiles().size)
    }

    @Test
    fun serverErrorShowsAndRetryBringsMask() {
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so the first mask request fails.
        val port = ServerSocket(0).use { it.localPort }
        GeneralSettings.setSkyMaskServerUrl("http://localhost:$port/sky-mask")
        val activity = startAuthoring()
        answerPicker(activity, photo(160, 240, 64))
        val view = activity.authoringUi.skyCutoutView!!
        assertNotNull(view.wizard.getErrorState().getValue())
        assertTrue(view.retryButton.isVisible())
        // A server started later on that same port lets the retry succeed with exactly one
        // request.
        val reachable = SkyMaskServer(port).start()
        try {
            view.retryButton.press()
            flush()
            assertNull(view.wizard.getErrorState().getValue())
            assertEquals(1, reachable.requests)
            view.doneButton.press()
            flush()
            assertTrue(activity.window.wizard.currentPage is SkyEdgePage)
        } finally {
            reachable.stop()
        }
    }

    @Test
    fun cutoutBackReturnsToThePhotoStep() {
        val activity = startAuthoring()
        answerPicker(activity, photo(160, 240, 64))
        activity.authoringUi.skyCutoutView!!.backButton.press()
        flush()
        assertTrue(activity.window.wizard.currentPage is PhotoLandscapeStep)
        assertNull(activity.authoringUi.skyCutoutView)
    }

    @Test
    fun savedCutoutAtNightMovesToTomorrowsDaylight() {
        val paris = TimeZone.getTimeZone("Europe/Paris")
        val today = TimeUtil.trimToDay(TimeUtil.getLocalNow(paris))
        // Local hour 1 is expected to move the moment and hour 13 to leave it; in both cases the
        // sun must end with an elevation above 6.
        for ((hour, moves) in listOf(1 to true, 13 to false)) {
            var moment = 0L
            // The before callback runs ahead of the cutout: it sets today's local time to the
            // chosen hour and records the resulting GMT moment for the later comparison.
            val (activity, _) = cutOut(photo(160, 240, 64)) {
                it.window.model.momentModel().momentController.setInstantLocalTimeMs(today + hour * 3600_000L)
                moment = it.window.model.momentModel().momentController.getGmtMs()
            }
            val momentModel = activity.window.model.momentModel()
            val after = momentModel.momentController.getGmtMs()
            assertEquals(moves, after != moment)
            assertTrue(momentModel.astro.sunMoonState.sunPosition.elevation > 6)
            // A moment that moved must lie after the current real time.
            if (moves) assertTrue(after > System.currentTimeMillis())
        }
    }
}
