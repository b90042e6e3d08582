/*
 * Runs the sky cutout UI on the current photo, saves the landscape and then opens it. BACK goes
 * back. A null result saves the photo unchanged. A result equal to the current photo closes the
 * step without saving. Any other result marks the manifest as auto-masked, replaces the photo and
 * saves. After a save, onLandscapeSaved may move the moment to the next day's daylight, flags the
 * landscape info for reload and closes the step once the landscape has opened.
 */
package app.author.wizard

import astro.SunTimes

import app.author.AuthorWindow
import author.AuthoringUi

import core.Logger

import time.TimeUtil

import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SkyCutoutStep: WizardStep() {
    override fun onStop() {}

    private fun onLandscapeSaved() {
        Logger.info(LOG, "skyCutout.onLandscapeSaved")
        // The save may finish after the step was stopped, and close() would throw if it is not
        // running.
        if (!isRunning) return
        threadController.post {
            val sunPosition = host.getEnvironment().landscapeContext().momentModel().astro.sunMoonState.sunPosition
            // With the sun below an elevation of 6.0, the moment is moved so the new landscape is
            // shown in daylight.
            if (sunPosition.elevation < 6.0) {
                setMomentToNextDay()
            }
        }
        // Nothing is flagged if the collection holds no info for this id.
        LandscapeInfoCollection.getOrNull(host.requireLandscapeId())?.isReloadPending = true
        host.openLandscape { close() }
    }

    /**
     * Moves the moment to the next day, at the time computed from the location's sun-moon state.
     */
    private fun setMomentToNextDay() {
        val location = host.getEnvironment().landscapeContext()
        val info = location.location().requireInfo()
        val timeZone = info.timeZone
        // Local midnight today plus one day gives the start of tomorrow, for which the daylight
        // time is computed.
        val todayStartMs = TimeUtil.trimToDay(TimeUtil.getLocalNow(timeZone))
        val tomorrowMs = todayStartMs + TimeUtil.DAY_MS
        val daylightTime = SunTimes.computeDaylightTime(info.sunMoonStateComputer, tomorrowMs, timeZone, info.earthPosition)
        val instant = TimeUtil.toLocalTime(daylightTime, timeZone)
        location.momentModel().momentController.setInstantLocalTimeMs(instant)
    }

    override fun onStart() {
        threadController.post {
            host.getEnvironment().setMode(AuthorWindow.Mode.REGULAR)
        }
        val landscapeId = host.requireLandscapeId()
        // The preview image is set by the photo step; if it is missing, this throws before the
        // cutout UI opens.
        val maskedPreviewPhoto = host.getPreviewImage() ?: throw IllegalStateException("Required value was null.")
        host.getEnvironment().authoringUi().cutOutSky(landscapeId, maskedPreviewPhoto, host.getPhoto()) { action, maskedPhoto ->
            Logger.info(LOG, "skyCutout maskByteArray.ok: ${maskedPhoto != null}, action=$action")
            if (action == AuthoringUi.Action.BACK) {
                host.goBack()
                return@cutOutSky
            }
            if (maskedPhoto == null) {
                // no mask, just save as is
                val task = host.saveAsync()
                task.onFinishSignal.listen { onLandscapeSaved() }
                task.start()
                return@cutOutSky
            }
            if (host.getPhoto() == maskedPhoto) {
                Logger.debug("mask matched, call done()")
                close()
                return@cutOutSky
            }
            val info = LandscapeInfoCollection.get(landscapeId)
            val manifest = info.manifest
            // The flag is changed inside modifySealed, and the delta marks the manifest as changed
            // before apply.
            manifest.modifySealed {
                manifest.defaultView.setWasSkyAutoMasked(true)
            }
            info.requestDelta().setManifest(true)
            info.apply()

            host.getPreviewImage() ?: throw IllegalStateException("Required value was null.")
            host.setPhoto(maskedPhoto)
            val task = host.saveAsync()
            task.onFinishSignal.listen { onLandscapeSaved() }
            task.start()
        }
    }

    companion object {
        private const val LOG = "AuthorLandscape.Wizard"
    }
}
