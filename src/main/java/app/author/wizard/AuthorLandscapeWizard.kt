package app.author.wizard

import author.AuthoringUi as AuthorFlow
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
    private var errorState = ObservableValue<Any?>(null)
    lateinit var photo: PhotoData
        private set
    private var maskPhoto: PhotoData? = null
    private var inferenceTask: SkyMaskInferenceServerTask? = null
    private var progressHandle: RetryController? = null
    private var inferenceResultTask: TaskEvent? = null

    override fun onDispose() {
        cancelInference()
        progressHandle?.dispose()
    }

    private fun startMaskInference() {
        Log.info(LOG, "asyncLoadPhotoMask")
        inferenceResultTask = null
        errorState.setValue(null)
        progressHandle?.dispose()
        // Only one RetryController is live; the previous one is disposed first. Its retry action
        // calls interruptTask, which needs an error result stored.
        progressHandle = RetryController {
            interruptTask()
        }
        val task = SkyMaskInferenceServerTask(photo.data)
        this.inferenceTask = task
        // addOnce fires landscapeChanged a single time per started task.
        task.onStartSignal.addOnce {
            landscapeChanged.dispatch(task)
        }
        // These listeners stay attached after an error, so a retried task still reports its finish
        // here.
        task.onErrorSignal.add(::onInferenceTaskError)
        task.onFinishSignal.add(::onInferenceTaskFinish)
        task.start()
    }

    private var finished = false

    lateinit var landscapeId: String
    private val defaultLandscapeId = "paris"
    private val scrollLandscapeId = "paris_scroll"
    private lateinit var _callback: (AuthorFlow.Action, PhotoData?) -> Unit
    val callback: (AuthorFlow.Action, PhotoData?) -> Unit
        get() = _callback

    private fun finishWizard() {
        // Set before finishCallback runs, so isFinished() is already true inside it.
        finished = true
        Log.info(LOG, "finish()")
        finishCallback?.invoke()
    }

    private fun onInferenceTaskError(event: Event) {
        val e = event as TaskEvent
        e.consume()
        // Kept so interruptTask can retry this task through its retryHandle.
        this.inferenceResultTask = e
        this.errorState.setValue(e.task.getError())
        progressHandle?.onError()
    }

    private fun onInferenceTaskFinish(event: Event) {
        val resultTask = event as TaskEvent
        val task = resultTask.task as SkyMaskInferenceServerTask
        Log.info(LOG, "onInferenceTaskFinish: ok=${task.isSuccess}")
        if (task.isSuccess) this.errorState.setValue(null)
        task.onErrorSignal.remove(::onInferenceTaskError)
        task.onFinishSignal.remove(::onInferenceTaskFinish)
        this.inferenceTask = null
        if (task.isSuccess) progressHandle?.onSuccess()
        val maskInput = task.getMaskByteArray()
        maskInput?.let {
            // The mask gets -1 for both dimensions. With no bytes maskPhoto stays null, so
            // ensureMaskInference starts inference again.
            this.maskPhoto = PhotoData(maskInput, -1, -1)
        } ?: run {
            this.maskPhoto = null
        }
    }

    fun ensureMaskInference() {
        // A mask passed to start skips the server request.
        if (maskPhoto == null) {
            startMaskInference()
        }
    }

    fun start(landscapeId: String, photo: PhotoData, maskPhoto: PhotoData?, callback: (AuthorFlow.Action, PhotoData?) -> Unit) {
        // Must be called before any other member, because landscapeId, photo and the callback are
        // lateinit.
        this.landscapeId = landscapeId
        this.photo = photo
        this.maskPhoto = maskPhoto
        this._callback = callback
    }

    fun cancelInference() {
        inferenceTask?.cancel()
    }

    fun complete() {
        Log.info(LOG, "done(), mask=$maskPhoto")
        // The result goes to the flow before finishCallback runs.
        callback(AuthorFlow.Action.DONE, maskPhoto)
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
        callback(AuthorFlow.Action.BACK, null)
        finishWizard()
    }

    fun getErrorState(): ObservableValue<Any?> {
        return errorState
    }

    fun isFinished(): Boolean {
        return finished
    }

    fun interruptTask() {
        // This throws IllegalStateException if no error has been stored since the last
        // startMaskInference.
        val resultTask = checkNotNull(inferenceResultTask)
        resultTask.retryHandle?.retry(true, true)
    }

    var finishCallback: (() -> Unit)? = null
    val landscapeChanged = Signal()

    companion object {
        const val LOG = "AuthorLandscape.Wizard"
    }
}
