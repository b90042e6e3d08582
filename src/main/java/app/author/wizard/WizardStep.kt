/*
 * Gives each wizard step a start/stop lifecycle around its onStart and onStop hooks. start sets
 * the running flag and then calls onStart; stop calls onStop, clears the flag and dispatches
 * stoppedSignal. close stops the step and then dispatches finishedSignal. Calling start twice or
 * stopping an idle step throws an Error. host must be assigned before start, since
 * threadController reads it.
 */
package app.author.wizard

import core.Logger

import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

abstract class WizardStep {
    var canGoBack: Boolean = true
    var canGoNext: Boolean = true
    var canSkip: Boolean = true

    protected abstract fun onStart()
    protected abstract fun onStop()
    lateinit var host: LandscapeWizard
    val threadController: ThreadController get() = host.getEnvironment().threadController
    private var running = false
    private val stoppedSignal = Signal()
    val finishedSignal = Signal()

    fun close() {
        stop()
        finishedSignal.dispatch(null)
    }

    val isRunning: Boolean get() = running

    fun stop() {
        Logger.info(LOG, "finish $this")
        if (!running) {
            throw Error("Not running")
        }
        onStop()
        running = false
        stoppedSignal.dispatch(null)
    }

    fun start() {
        Logger.info(LOG, "start $this")
        if (running) {
            throw Error("Already running")
        }
        running = true
        onStart()
    }

    companion object {
        private const val LOG = "AuthorLandscape.Wizard"
    }
}
