package rs.lib.mp.task

import core.Platform
import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadController

/** Runs [doRun] on the given worker thread and reports on the main thread. */
open class BackgroundTask(private val worker: ThreadController) : Task() {
    override fun doStart() {
        val main = Platform.mainThread
        worker.post {
            val error = try {
                doRun()
                null
            } catch (e: Exception) {
                RsError("error", e)
            }
            main.post {
                if (error != null) onRunError(error) else done()
            }
        }
    }
}

typealias WorkerTask = BackgroundTask
