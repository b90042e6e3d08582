/*
 * Lets the user soften the edge of the photo's sky mask with a slider and recomputes the mask on a
 * background worker as the value changes. onActivate creates a PhotoMasker for the landscape's
 * default view, wires the slider, inserts a button row and reserves bottom space; onDeactivate
 * undoes these steps. A slider change writes the blur values into the manifest on the main thread.
 * It then starts a MaskTask, or sets reloadPending if a task is running, so the finish callback
 * starts one more run. Each task processes the masker in the background and then puts its mask
 * texture and sample size on the photo sprite.
 */
package app.author.wizard

import core.Logger
import core.Platform
import gui.AlphaSkin
import gui.Button
import gui.TextItemFormat
import i18n.I18n
import layout.RowLayout
import options.DebugOptions
import photo.PhotoMasker
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.WorkerTask
import rs.lib.mp.ui.ControlBox
import rs.lib.mp.ui.LayoutBox
import landscape.Landscape
import widgets.RsSlider
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SkyEdgePage : WizardPage(I18n.translate("Sky edge")) {
    private var skyMasker: PhotoMasker? = null
    private var maskTask: MaskTask? = null
    /**
     * Set by changes that arrive while a task runs; several such changes collapse into a single
     * rerun started from the finish callback.
     */
    private var reloadPending = false

    /**
     * Lazy, so the same container and slider are reused across activations; onDeactivate removes
     * the handlers that onActivate adds to the slider each time.
     */
    private val sliderContainer: ControlBox by lazy {
        ControlBox(RsSlider()).apply {
            initialize()
            name = "skyEdgeContainer"
            (getBackground() as AlphaSkin).apply {
                setColor(0x27485D)
                setAlpha(1f)
                setBorder(null)
                setShadow(null)
            }
        }
    }

    private val horizonButton: Button by lazy {
        createActionButton().apply {
            getLabel().setText(I18n.translate("Horizon Level"))
            onAction.add {
                Logger.log("Horizon page")
                Platform.mainThread.post {
                    landscapeHost().navigateTo(landscapeHost().orientationPage)
                }
            }
        }
    }

    private val eraseButton: Button by lazy {
        createActionButton().apply {
            getLabel().setText(I18n.translate("Erase the sky"))
            onAction.add {
                // The eraser and landscape id are read when the button fires, before posting; once
                // the eraser completes, the landscape's info is flagged isReloadPending.
                val skyEraser = landscapeHost().getEnvironment().getSkyEraser()
                val landscapeId: String = landscapeHost().requireLandscapeId()
                Platform.mainThread.post {
                    skyEraser.erase(landscapeId) {
                        LandscapeInfoCollection.get(landscapeId).isReloadPending = true
                    }
                }
            }
        }
    }

    /**
     * Fails with an error if the UI styles provide no title format.
     */
    private fun createActionButton(): Button {
        return Button().apply {
            name = "action-button"
            initialize()
            (getSkin() as AlphaSkin).setFillColor(0x509265)
            val titleFormat: TextItemFormat = landscapeHost().getEnvironment().ui
                .getStyles().getText().getTitleFormat() ?: error("Required value was null.")
            setFontStyle(titleFormat.getFontStyle())
        }
    }

    /**
     * Throws while skyMasker is null, that is before onActivate or after onDeactivate.
     */
    private val photoMasker: PhotoMasker
        get() = skyMasker ?: error("Required value was null.")

    private val slider: RsSlider
        get() = sliderContainer.getContent() as RsSlider

    /**
     * Press and release both post an async manifest save and then re-evaluate photo visibility
     * from the slider state.
     */
    private fun handleSliderPressed(slider: RsSlider) {
        Platform.mainThread.post { landscapeHost().saveManifestAsync() }
        updateVisibility()
    }

    private fun handleSliderReleased(slider: RsSlider) {
        Platform.mainThread.post { landscapeHost().saveManifestAsync() }
        updateVisibility()
    }

    private fun handleSliderChanged(slider: RsSlider) {
        Logger.log("value=${this.slider.getValue()}")
        applyBlur(this.slider.getValue())
    }

    /**
     * radius = (1 + 24f - 1) / 24 equals f, so onActivate can restore the slider from
     * maskBlurRadius. Example: f = 0.5 gives r = 13, radius 0.5, scale = (0.2 - 0.05) / 0.9 ≈
     * 0.167; the scale runs from about 0.222 at f = 0 down to about 0.111 at f = 1.
     */
    private fun applyBlur(f: Float) {
        val r = 1f + f * 24f
        val radius = (r - 1f) / 24f
        val scale = (0.2f - 0.1f * f) / 0.9f
        Logger.log("blur, radius=$radius, scale=$scale")
        val manifest = landscape().getDescriptor().defaultView.manifest
        val info = landscape().getDescriptor().mainInfo
        Platform.mainThread.post {
            manifest.modifySealed {
                manifest.maskBlurRadius = radius
                manifest.maskBlurScale = scale
            }
            // The delta marks the manifest as changed before apply.
            info.requestDelta().setManifest(true)
            info.apply()
        }
        // A running task is restarted once it finishes
        if (maskTask == null) {
            startMaskTask()
        } else {
            reloadPending = true
        }
    }

    private fun updateVisibility() {
        // The photo view is shown only while getState() returns 1.
        val visible = slider.getState() == 1
        photoPage().getPhotoView().setVisible(visible)
    }

    /**
     * Cleared before the run starts, so only changes made during this run request another one. The
     * callback clears maskTask before checking the flag, so a later applyBlur can start a new
     * task.
     */
    private fun startMaskTask() {
        reloadPending = false
        val task = MaskTask(photoMasker, landscape())
        task.setOnFinishCallbackFun {
            maskTask = null
            if (reloadPending) {
                startMaskTask()
            }
        }
        maskTask = task
        task.start()
    }

    override fun onDeactivate() {
        // Cleared first, so the cancelled task's finish callback starts no rerun.
        reloadPending = false
        // A cancelled task disposes its masker; with none running, the page disposes it here.
        maskTask?.takeIf { it.isRunning }?.cancel() ?: skyMasker?.dispose()
        // photoMasker fails with an error from here until the next onActivate.
        skyMasker = null

        photoPage().getToolbar().setVisible(true)
        slider.onChange.remove(::handleSliderChanged)
        slider.onPress.remove(::handleSliderPressed)
        slider.onRelease.remove(::handleSliderReleased)

        photoPage().removeChild(sliderContainer)
        photoPage().setBottomInset(0)

        // onActivate wraps the buttons in a new row box each time, so the whole row is detached from
        // its parent, not just the button.
        horizonButton.parent?.parent?.removeChild(horizonButton.requireParent())
        eraseButton.parent?.parent?.removeChild(eraseButton.requireParent())
    }

    override fun onActivate() {
        super.onActivate()

        // A fresh masker for each activation, because onDeactivate disposes of the previous one
        // and drops it.
        skyMasker = PhotoMasker(landscape().getDescriptor().defaultView)
        photoPage().getToolbar().setVisible(false)

        with(slider) {
            setValueFormatter(object : RsSlider.ValueFormatter() {
                override fun format(value: Float): String =
                    Platform.formatNumber(value, "%.2f")
            })
            setStyle(photoPage().requireStage().uiManager.getTheme().getSliderStyle())
            // Restores the slider from the stored radius, which applyBlur writes equal to the
            // slider value.
            setValue(landscape().getDescriptor().defaultView.manifest.maskBlurRadius)
            setMin(0f)
            setMax(1f)
            setTitle(I18n.translate("Sky edge"))
            setShowValue(false)

            onChange.add(::handleSliderChanged)
            onPress.add(::handleSliderPressed)
            onRelease.add(::handleSliderReleased)
        }

        val rowLayout = RowLayout()
        rowLayout.setGap(photoPage().buttonGap)

        val container = LayoutBox(rowLayout)
        // The row goes at index 0 of hContainer; the erase button is added only when debug options
        // are enabled.
        landscapeHost().hContainer.addChildAt(container, 0)
        container.addChild(horizonButton)
        if (DebugOptions.isEnabled()) container.addChild(eraseButton)

        photoPage().addChild(sliderContainer)
        // 16 scaled by dpiScale; validate() runs so that slider.height includes this padding
        // before it sets the bottom inset.
        val padding = photoPage().requireStage().uiManager.dpiScale * 16f
        with(slider) {
            setPaddingLeft(padding)
            setPaddingRight(padding)
            setPaddingTop(padding)
            setPaddingBottom(padding)
            validate()
        }

        // Reserves room for the slider below the photo; onDeactivate resets it to 0.
        photoPage().setBottomInset(slider.height.toInt())
    }

    override fun updateLayout() {
        // Layout is only valid while the slider container is attached, which onActivate does.
        checkNotNull(sliderContainer.stage)
        sliderContainer.x = 0f
        // Places the slider directly below the photo view, across the page's full width.
        sliderContainer.y = photoPage().getPhotoView().y + photoPage().getPhotoView().height
        sliderContainer.width = photoPage().width
    }

    private class MaskTask(
        private val photoMasker: PhotoMasker,
        private val landscape: Landscape
    ) : WorkerTask(Platform.getBackgroundThread()) {
        /**
         * A failed or cancelled run returns here and leaves the photo's mask as it was.
         */
        override fun doFinish(e: TaskEvent) {
            // onDeactivate drops skyMasker, so a cancelled task is the last holder of its masker and
            // disposes it here.
            if (isCancelled) photoMasker.dispose()
            if (!isSuccess) return
            // Throws if the landscape view has no photo sprite.
            val photo = landscape.view.getPhotoSprite() ?: error("Required value was null.")
            photo.setMaskTexture(photoMasker.getMaskTexture())
            photo.setSampleSize(photoMasker.getSampleSize())
            Logger.log("SkyEdgePage, photo applied, sampleSize=${photoMasker.getSampleSize()}")
        }

        override fun doRun() {
            // Runs on the background thread passed to WorkerTask; doFinish handles the result
            // afterwards.
            photoMasker.process()
        }
    }
}
