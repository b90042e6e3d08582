package app.author.wizard

import app.author.AuthorTestKit.actionButton
import app.author.AuthorTestKit.answerPicker
import app.author.AuthorTestKit.flush
import app.author.AuthorTestKit.folder
import app.author.AuthorTestKit.photo
import app.author.AuthorTestKit.startAuthoring
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.SkyMaskServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewLandscapeTest {
    private val server = SkyMaskServer().start()

    @Before
    fun setUp() = GeneralSettings.setSkyMaskServerUrl(server.url)

    @After
    fun tearDown() = server.stop()

    @Test
    fun newLandscapeFromPhotoEndsSelected() {
        val activity = startAuthoring()
        answerPicker(activity, photo(160, 240, 64))
        val wizard = activity.window.wizard
        val id = wizard.requireLandscapeId()
        assertEquals(1, server.requests)
        activity.authoringUi.skyCutoutView!!.doneButton.press()
        flush()
        val dir = folder(id)
        assertEquals(setOf("landscape.ywlj", "photo.jpg", "mask.png"), dir.list()!!.toSet())
        val view = JSONObject(File(dir, "landscape.ywlj").readText()).getJSONObject("defaultView")
        assertTrue(view.getBoolean("wasSkyAutoMasked"))
        assertEquals(63.0, view.getInt("horizonLevel").toDouble(), 2.0)
        assertTrue(wizard.currentPage is SkyEdgePage)
        actionButton(activity).press()
        flush()
        assertTrue(wizard.currentPage is PanAndCropScreen)
        assertEquals("Finish", actionButton(activity).getLabel().getText())
        actionButton(activity).press()
        flush()
        assertEquals(id, YoModel.landscapeManager.selectedLandscapeId)
        assertTrue(!wizard.isRunning())
    }
}
