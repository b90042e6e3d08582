/*
 * Holds the authoring window: a landscape context with a fixed location, a stage holding the
 * landscape screen, and the landscape wizard. markDirty picks the landscape to show, which is the
 * wizard's pending delete id if there is one, else the selected landscape. open then reads that
 * landscape's manifest and photo on the background thread and sets it on the screen when the task
 * finishes. whenOpened lets callers wait for that task, and each opened landscape's manifest
 * changes are saved to disk through a listener.
 */
package app.author

import app.author.wizard.LandscapeWizard
import astro.EarthPosition
import author.AuthoringUi
import core.Platform
import i18n.I18n
import n5.AppServices
import photo.PhotoLandscape
import photo.PhotoLandscapeView
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiManager
import rs.lib.mp.task.BackgroundTask
import rs.lib.mp.task.Task
import screen.LandscapeScreen
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.Location
import yo.lib.mp.model.landscape.LocationInfo
import java.util.TimeZone

/**
 * The landscape authoring window: the stage with the landscape screen, and the wizard. It shows the
 * wizard's landscape, or else the selected one, and opens it again when marked dirty.
 */
class AuthorWindow(private val authoringUi: AuthoringUi, width: Float, height: Float, dpiScale: Float) {
    enum class Mode { REGULAR }

    class Ui(val stage: Stage, val screen: LandscapeScreen) {
        fun getStyles() = stage.uiManager.getStyles()
    }

    val model = LandscapeContext(Location(LocationInfo(TimeZone.getTimeZone("Europe/Paris"), EarthPosition(48.857, 2.352))))
    val ui = Ui(Stage(UiManager(dpiScale)), LandscapeScreen(model, dpiScale))
    val threadController = Platform.mainThread
    var openTask: Task? = null
        private set
    private var openId: String? = null
    private var mode = Mode.REGULAR
    private val skyEraser = SkyEraser()
    /**
     * Saves only deltas that touch the manifest; the save task is started and not waited on.
     */
    private val saveManifestOnChange: (LandscapeInfoDelta) -> Unit = { delta ->
        if (delta.isManifest()) YoModel.landscapeDiskRepository.saveFile(delta.info.id, delta.info.manifest.serializeToString()).start()
    }
    /**
     * The wizard gets this window before init runs, so at that point the stage has no size and the
     * screen is not yet its child.
     */
    val wizard = LandscapeWizard(this)

    init {
        ui.stage.setSize(width, height)
        ui.screen.setSize(width, height)
        ui.stage.addChild(ui.screen)
        val controls = ui.screen.controls
        controls.primaryButton.getLabel().setText(I18n.translate("Back"))
        // Back always goes to the wizard, while Cancel acts only while the wizard is running.
        controls.primaryButton.onAction.add { wizard.goBack() }
        controls.secondaryButton.getLabel().setText(I18n.translate("Cancel"))
        controls.secondaryButton.onAction.add { if (wizard.isRunning()) wizard.cancel() }
        // Opens the first landscape while the window is being built.
        markDirty(true)
    }

    fun authoringUi() = authoringUi

    fun landscapeContext() = model

    fun getSkyEraser() = skyEraser

    fun setMode(value: Mode) {
        mode = value
    }

    fun markDirty(dirty: Boolean) {
        // markDirty(false) does nothing, and when there is neither a pending delete id nor a
        // selected landscape, open returns at once.
        if (dirty) open(wizard.pendingDeleteId ?: YoModel.landscapeManager.selectedLandscapeId)
    }

    /** Runs [action] once the landscape being opened, its photo and mask included, is ready. */
    fun whenOpened(action: () -> Unit) {
        val task = openTask
        // With no open task, or one already finished, action runs right away; otherwise it runs
        // once, when the task finishes.
        if (task == null || !task.isRunning) action() else task.onFinishSignal.once { action() }
    }

    fun commitLandscape(landscapeId: String, binding: GeoLandscapeBinding?) {
        // A null binding leaves any earlier binding of this id in place.
        if (binding != null) GeoLandscapeBinding.bindings[landscapeId] = binding
        YoModel.landscapeManager.selectedLandscapeId = landscapeId
    }

    /** Reads the manifest, the photo's size and the mask, then shows the landscape. */
    private fun open(landscapeId: String?) {
        if (landscapeId == null) return
        val info = LandscapeInfoCollection.get(landscapeId)
        // Opening the same id again is skipped unless the info has a reload pending; clearing the
        // flag makes the next call skip again.
        if (landscapeId == openId && !info.isReloadPending) return
        openId = landscapeId
        info.isReloadPending = false
        // Manifest changes of the open landscape are written to its folder.
        info.onChange.remove(saveManifestOnChange)
        // Removing the listener first keeps a single copy of it when the same landscape is opened
        // again.
        info.onChange.add(saveManifestOnChange)
        // Written on the worker thread in doRun, and read in the finish listener.
        var text: String? = null
        val view = PhotoLandscapeView(info)
        val task = object : BackgroundTask(AppServices.taskDispatcher()) {
            override fun doRun() {
                // A missing landscape.ywlj leaves text null.
                text = PhotoLandscapeView.readFile(landscapeId, "landscape.ywlj")?.let { String(it) }
                view.load()
            }
        }
        task.onFinishSignal.add {
            // With no manifest file, the info keeps its current manifest.
            text?.let { info.manifest = LandscapeManifest.parse(it) }
            ui.screen.setLandscape(PhotoLandscape(info, view))
        }
        // openTask is replaced before start, so whenOpened waits on the newest open; an earlier
        // open that is still running still sets its landscape when it finishes.
        openTask = task
        task.start()
    }
}
