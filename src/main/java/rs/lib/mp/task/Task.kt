/*
 * Runs a unit of work: start calls doStart, which ends through done or onRunError, and both lead
 * to finish. Subclasses override doRun, or override doStart and call done or onRunError later when
 * the work completes elsewhere. Both calls do nothing once the task is no longer running. On
 * finish, doFinish runs first, then the single callback, then the onFinishSignal listeners.
 */
package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

class TaskEvent(val task: Task) : Event() {
    var isConsumed = false
        private set
    var retryHandle: RetryHandle? = null

    /** A consumed error keeps the task unfinished until it is retried. */
    fun consume() {
        isConsumed = true
    }
}

fun interface RetryHandle {
    fun retry(clearError: Boolean, restart: Boolean)
}

/**
 * Runs [doRun] when started; an exception there is the task's error. An error whose event is
 * consumed waits for a retry, any other ends the task.
 */
open class Task {
    val onStartSignal = EventSignal<Event>()
    val onFinishSignal = EventSignal<Event>()
    val onErrorSignal = EventSignal<Event>()
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    private var error: RsError? = null
    private var onFinishCallback: (() -> Unit)? = null

    val isSuccess: Boolean get() = isFinished && !isCancelled && error == null

    fun getError(): RsError? = error

    open fun getResult(): Any? = null

    open fun doRun() {}

    protected open fun doStart() {
        try {
            doRun()
        } catch (e: Exception) {
            onRunError(RsError("error", e))
            return
        }
        done()
    }

    protected open fun doFinish(e: TaskEvent) {}

    protected open fun doCancel() {}

    fun setOnFinishCallbackFun(callback: () -> Unit) {
        onFinishCallback = callback
    }

    fun start() {
        // Throws IllegalStateException on a second start, including after finishing, so a task
        // starts once; only its retry handle runs doStart again.
        check(!isRunning && !isFinished) { "Task already started" }
        isRunning = true
        onStartSignal.dispatch(TaskEvent(this))
        doStart()
    }

    fun cancel() {
        // Cancelling a task that isn't running does nothing. A running one finishes with
        // isCancelled set, so isSuccess turns false.
        if (!isRunning) return
        isCancelled = true
        doCancel()
        finish()
    }

    protected fun done() {
        if (isRunning) finish()
    }

    protected fun onRunError(e: RsError) {
        if (!isRunning) return
        error = e
        val event = TaskEvent(this)
        // The handle clears the error and runs doStart again while the task is still marked
        // running.
        event.retryHandle = RetryHandle { _, _ ->
            error = null
            doStart()
        }
        onErrorSignal.dispatch(event)
        // Only a listener that consumes the event keeps the task running for a retry; otherwise it
        // finishes with the error set.
        if (!event.isConsumed) finish()
    }

    private fun finish() {
        isRunning = false
        isFinished = true
        val event = TaskEvent(this)
        doFinish(event)
        onFinishCallback?.invoke()
        onFinishSignal.dispatch(event)
    }
}

typealias TaskBase = Task
