/*
 * Holds the open landscape's view and three UI layers, and lays out the top bar, hint panel and
 * bottom bar from the screen size and dpi scale. setLandscape swaps the view and asks for a
 * layout. requestLayout merges requests into one main-thread pass, after which afterLayoutSignal
 * fires. Several accessors return the same screen, container or landscape under different names.
 */
package screen

import controls.Button
import core.Platform
import landscape.Landscape
import photo.PhotoLandscapeView
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.Container
import rs.lib.mp.ui.UiContainer
import ui.TextField
import yo.lib.mp.model.landscape.LandscapeContext

/**
 * The author's landscape screen: the landscape's view under a top bar, a hint panel and a bottom
 * bar with the controls. It also edits the landscape, so the wizard pages reach the landscape, its
 * view and controller, and the gestures through it.
 */
class LandscapeScreen(val context: LandscapeContext, private val dpiScale: Float) : Container() {
    class HintPanel : UiContainer() {
        val label = TextField()
    }

    inner class Controls {
        val primaryButton = Button()
        val secondaryButton = Button()

        /**
         * Goes through the screen's requestLayout, so button changes are laid out in the same
         * merged pass.
         */
        fun update() = requestLayout()
    }

    class GestureController {
        private var enabled = true

        fun isEnabled() = enabled

        fun setEnabled(value: Boolean) {
            enabled = value
        }
    }

    val afterLayoutSignal = EventSignal<Event>()
    private val topContainer = UiContainer()
    val bottomContainer = UiContainer()
    val hintPanel = HintPanel()
    val controls = Controls()
    private val gestures = GestureController()
    /**
     * Both spacing and button gap are 8 scaled by dpiScale, for example 16 at scale 2.
     */
    val spacing = 8 * dpiScale
    val buttonGap = 8 * dpiScale
    private var bottomInset = 0
    private var editMode = false
    private var layoutPending = false

    private var current: Landscape? = null
    /**
     * Throws IllegalStateException until setLandscape has been called.
     */
    val landscape: Landscape get() = current ?: error("No landscape open")

    init {
        hintPanel.setVisible(false)
        bottomContainer.addChild(controls.primaryButton)
        bottomContainer.addChild(controls.secondaryButton)
        addChild(topContainer)
        addChild(hintPanel)
        addChild(bottomContainer)
    }

    fun setLandscape(value: Landscape) {
        current?.let { removeChild(it.view) }
        current = value
        context.landscape = value
        // Index 0 makes the landscape view the first child, ahead of the bars added in init.
        addChildAt(value.view, 0)
        requestLayout()
    }

    fun topBar() = topContainer

    fun getToolbar() = topContainer

    fun bottomBar() = bottomContainer

    fun setEditMode(value: Boolean, mode: Int = 0) {
        editMode = value
    }

    fun setControlsVisible(value: Boolean) {
        controls.primaryButton.setVisible(value)
        controls.secondaryButton.setVisible(value)
    }

    fun setBottomInset(value: Int) {
        bottomInset = value
    }

    fun getPhotoView(): PhotoLandscapeView = landscape.view

    fun landscape() = landscape

    fun landscapeView(): PhotoLandscapeView = landscape.view

    fun landscapeController() = landscape.viewController

    fun ui() = this

    fun navigation() = this

    fun gestureController() = gestures

    /** Lays the bars out on the next main-thread turn, then tells the listeners. */
    fun requestLayout() {
        // Repeated calls made before the posted pass runs are merged into that pass.
        if (layoutPending) return
        layoutPending = true
        Platform.mainThread.post {
            // Cleared before validate, so a request made by validate or by a listener schedules a
            // fresh pass.
            layoutPending = false
            validate()
            afterLayoutSignal.dispatch(Event())
        }
    }

    override fun validate() {
        topContainer.setSize(width, 48 * dpiScale)
        bottomContainer.setSize(width, 120 * dpiScale)
        // Keeps the bottom bar above the inset: height 800, dpiScale 2 and inset 40 give bar
        // height 240 and y 520.
        bottomContainer.y = height - bottomContainer.height - bottomInset
        hintPanel.y = topContainer.height + spacing
        // A square screen counts as portrait.
        current?.orientation = if (height >= width) "portrait" else "landscape"
    }
}
