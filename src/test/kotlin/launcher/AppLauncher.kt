package launcher

import android.widget.TextView
import app.author.AuthorActivity
import app.author.AuthorTestKit
import app.diagnostics.DiagnosticsActivity
import app.diagnostics.DiagnosticsFragment
import controls.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pd.DocumentFiles
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutBox
import server.SkyMaskServer
import ui.TextLabel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import java.io.File

/**
 * Starts the app's activities under Robolectric and plays the host's part: answers the photo
 * picker with the file in -Dphoto, runs the sky-mask server stand-in on loopback, runs the main
 * looper and prints what the screen shows; then presses what -Dpress names, in order.
 * -Dstart=diagnostics shows the diagnostics; any other start begins a new landscape. A press
 * edit:horizon|skyEdge|panAndCrop edits that page of the selected landscape of the same run.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val start = System.getProperty("start") ?: "author"
        if (start == "diagnostics") {
            val activity = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
            val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as DiagnosticsFragment
            return println((fragment.view as TextView).text)
        }
        val server = SkyMaskServer().start()
        GeneralSettings.setSkyMaskServerUrl(server.url)
        var activity = AuthorTestKit.startAuthoring()
        AuthorTestKit.answerPicker(activity, System.getProperty("photo")?.let { File(it).readBytes() })
        show(activity)
        for (press in (System.getProperty("press") ?: "").split(",").filter { it.isNotBlank() }) {
            println("> $press")
            val wizard = activity.window.wizard
            val cutout = activity.authoringUi.skyCutoutView
            when (press) {
                "done" -> cutout!!.doneButton.press()
                "back" -> (cutout?.backButton ?: activity.window.ui.screen.controls.primaryButton).press()
                "retry" -> cutout!!.retryButton.press()
                "action" -> AuthorTestKit.actionButton(activity).press()
                "horizon", "erase" -> ((wizard.hContainer.children[0] as LayoutBox).children[if (press == "horizon") 0 else 1] as Button).press()
                "cancel" -> activity.window.ui.screen.controls.secondaryButton.press()
                else -> activity = AuthorTestKit.startAuthoring(press.removePrefix("edit:"))
            }
            AuthorTestKit.flush()
            show(activity)
        }
        server.stop()
    }

    private fun show(activity: AuthorActivity) {
        val wizard = activity.window.wizard
        println("page: ${wizard.getPageTitle() ?: wizard.currentPage?.javaClass?.simpleName}, running: ${wizard.isRunning()}, activity finishing: ${activity.isFinishing}")
        texts(activity.window.ui.stage, "  ")
        println("selected landscape: ${YoModel.landscapeManager.selectedLandscapeId}")
        for (dir in File(DocumentFiles.root.uri.path!!).listFiles()!!) {
            println("  ${dir.name}: ${dir.list()!!.sorted()} ${File(dir, "landscape.ywlj").takeIf { it.exists() }?.readText()}")
        }
    }

    private fun texts(o: DisplayObject, indent: String) {
        if (!o.isVisible()) return
        when (o) {
            is Button -> println("$indent[${o.getLabel().getText()}]")
            is TextLabel -> println("$indent${o.getTextField().getText()}")
            is Container -> o.children.forEach { texts(it, indent) }
        }
    }
}
