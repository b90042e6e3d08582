/*
 * Provides a wizard page where the user pans and zooms the landscape. onActivate shows the hint
 * text, puts the landscape controller in non-static "manifest" mode, enables panning and
 * subscribes to pan and transform changes. onDeactivate undoes each of these steps. While the user
 * pans, the hint is hidden, and while the view is transforming, both action buttons are hidden.
 */
package app.author.wizard

import core.Threads
import i18n.translate

/**
 * The pan and transforming listeners added in onActivate are removed in onDeactivate; both must stay paired
 * so no handler outlives the screen.
 */
class PanAndCropScreen : WizardPage(translate("Pan and Crop")) {
    override fun onDeactivate() {
        val landscapeView = landscapeController.landscapeView
        // Removal matches the function reference added in onActivate, so both use the same bound
        // methods.
        landscapeView.panStateSignal.remove(::onPanStateChange)
        landscapeView.transformingSignal.remove(::onLandscapeTransformingChange)
        landscapeView.setPanEnabled(false)

        screenView.hintPanel.setVisible(false)
        landscapeController.setStatic(true)
        landscapeController.setMode("info")

        // validate is posted to the main thread, so it runs after this deactivation has finished
        // rather than inside it.
        Threads.mainThread().post {
            screenView.validate()
        }
    }

    override fun onActivate() {
        super.onActivate()
        screenView
            .hintPanel
            .setVisible(true)
        screenView.hintPanel.label.setText(
            """
        ${translate("Arrange the landscape on the screen")}
        ${translate("Zoom with your fingers")}
        """.trimIndent()
        )
        controls.update()
        landscapeController.setStatic(false)
        landscapeController.setMode("manifest")
        val landscapeView = landscapeController.landscapeView
        landscapeView
            .setPanEnabled(true)
        landscapeView.panStateSignal.add(::onPanStateChange)
        landscapeView.transformingSignal.add(::onLandscapeTransformingChange)

        // The signals fire only on later changes, so both updates run once here to match the
        // current pan and transform state.
        updateLandscapeControls()
        updatePanControls()
    }

    private fun onPanStateChange(value: Any?) {
        updateLandscapeControls()
    }

    private fun updatePanControls() {
        // Both buttons follow the same transforming flag, so they are always shown or hidden
        // together.
        controls.primaryButton.setVisible(!landscapeController.landscapeView.isTransforming())
        controls.secondaryButton.setVisible(!landscapeController.landscapeView.isTransforming())
    }

    private fun onLandscapeTransformingChange(value: Any?) {
        updatePanControls()
    }

    private fun updateLandscapeControls() {
        screenView.hintPanel.setVisible(!landscapeController.landscapeView.isPanning())
    }
}
