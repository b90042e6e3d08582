/*
 * Runs a landscape-authoring wizard that gets a sky mask for a photo from a server task. start
 * stores the landscape id, photo, optional existing mask and result callback, and must run first
 * because photo and the callback are lateinit. ensureMaskInference starts a
 * SkyMaskInferenceServerTask only when no mask is held. Its error signal fills errorState and
 * notifies a RetryController, and its finish signal stores the returned mask bytes as maskPhoto.
 * complete reports DONE with the mask, goBack reports BACK with null, and both then mark the
 * wizard finished and call finishCallback.
 */
package app.author.wizard

import author.AuthoringUi
import core.Log
import core.RetryController
import i18n.translate
import image.PhotoData
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.Controller
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

open class AuthorLandscapeWizard : Controller() {
    /**
     * Holds the current inference error, or null when there is none; observers reach it through
     * getErrorState.
     */
    private var errorState = ObservableValue<Any?>(null)
    lateinit var photo: PhotoData
        private set
    private var maskPhoto: PhotoData? = null
    private var inferenceTask: SkyMaskInferenceServerTask? = null
    private var retryController: RetryController? = null
    private var inferenceErrorEvent: TaskEvent? = null

    override fun onDispose() {
        cancelInference()
        retryController?.dispose()
    }

    private fun startMaskInference() {
        Log.info(LOG, "asyncLoadPhotoMask")
        // Clearing the stored error event and error state first means a new run never shows or
        // retries a failure from an earlier task.
        inferenceErrorEvent = null
        errorState.setValue(null)
        retryController?.dispose()
        // Only one RetryController is live; the previous one is disposed first. Its retry action
        // calls retryInference, which needs an error result stored.
        retryController = RetryController {
            retryInference()
        }
        val task = SkyMaskInferenceServerTask(photo.data)
        this.inferenceTask = task
        // addOnce means landscapeChanged is dispatched with this task at most once, even if the
        // task signals start again.
        task.onStartSignal.addOnce {
            landscapeChanged.dispatch(task)
        }
        task.onErrorSignal.add(::onInferenceTaskError)
        task.onFinishSignal.add(::onInferenceTaskFinish)
        task.start()
    }

    /**
     * Set to true in finishWizard and never reset in this class.
     */
    private var finished = false

    lateinit var landscapeId: String
    private val defaultLandscapeId = "paris"
    private val scrollLandscapeId = "paris_scroll"
    private lateinit var _callback: (AuthoringUi.Action, PhotoData?) -> Unit
    val callback: (AuthoringUi.Action, PhotoData?) -> Unit
        get() = _callback

    private fun finishWizard() {
        finished = true
        Log.info(LOG, "finish()")
        finishCallback?.invoke()
    }

    private fun onInferenceTaskError(event: Event) {
        val e = event as TaskEvent
        e.consume()
        // Kept so retryInference can retry this task through its retryHandle.
        this.inferenceErrorEvent = e
        this.errorState.setValue(e.task.getError())
        retryController?.onError()
    }

    private fun onInferenceTaskFinish(event: Event) {
        val taskEvent = event as TaskEvent
        val task = taskEvent.task as SkyMaskInferenceServerTask
        Log.info(LOG, "onInferenceTaskFinish: ok=${task.isSuccess}")
        // errorState is cleared only on success, so after a failed finish the error set in
        // onInferenceTaskError stays visible.
        if (task.isSuccess) this.errorState.setValue(null)
        // These removals match the bound references added in startMaskInference, so this task no
        // longer calls back into the wizard.
        task.onErrorSignal.remove(::onInferenceTaskError)
        task.onFinishSignal.remove(::onInferenceTaskFinish)
        this.inferenceTask = null
        if (task.isSuccess) retryController?.onSuccess()
        // If the task returns no bytes, maskPhoto becomes null, and a later ensureMaskInference
        // call will start inference again.
        val maskInput = task.getMaskByteArray()
        maskInput?.let {
            this.maskPhoto = PhotoData(maskInput, -1, -1)
        } ?: run {
            this.maskPhoto = null
        }
    }

    /**
     * Skips the server call when start was given a mask or an earlier task produced one.
     */
    fun ensureMaskInference() {
        if (maskPhoto == null) {
            startMaskInference()
        }
    }

    fun start(landscapeId: String, photo: PhotoData, maskPhoto: PhotoData?, callback: (AuthoringUi.Action, PhotoData?) -> Unit) {
        this.landscapeId = landscapeId
        this.photo = photo
        this.maskPhoto = maskPhoto
        this._callback = callback
    }

    fun cancelInference() {
        // Does nothing when no task is running, because inferenceTask is set to null on finish.
        inferenceTask?.cancel()
    }

    fun complete() {
        Log.info(LOG, "done(), mask=$maskPhoto")
        callback(AuthoringUi.Action.DONE, maskPhoto)
        finishWizard()
    }

    fun getPrivacyNote(): String {
        return "${translate("Your photo will be sent to YoWindow server to detect the sky.")} " +
            translate("The photo will NOT be kept on the server.")
    }

    fun getDetectingMessage(): String {
        return "${translate("Detecting the sky on the image")}..."
    }

    fun goBack() {
        Log.info(LOG, "goBack()")
        callback(AuthoringUi.Action.BACK, null)
        finishWizard()
    }

    fun getErrorState(): ObservableValue<Any?> {
        return errorState
    }

    fun isFinished(): Boolean {
        return finished
    }

    fun retryInference() {
        // Throws IllegalStateException if no error has been recorded since the last
        // startMaskInference.
        val errorEvent = checkNotNull(inferenceErrorEvent)
        errorEvent.retryHandle?.retry(true, true)
    }

    var finishCallback: (() -> Unit)? = null
    val landscapeChanged = Signal()

    companion object {
        const val LOG = "AuthorLandscape.Wizard"
    }
}
