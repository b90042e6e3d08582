/*
 * Wraps an Android looper so code can post work to its thread and check which thread it is on.
 * newBackground starts a dedicated HandlerThread for this.
 */
package rs.lib.mp.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/** Runs posted actions on the thread of its looper. */
class ThreadController(private val looper: Looper) {
    private val handler = Handler(looper)

    fun post(action: () -> Unit) {
        handler.post(action)
    }

    fun isCurrentThread(): Boolean = Looper.myLooper() == looper

    fun checkThread() {
        check(isCurrentThread()) { "Wrong thread: ${Thread.currentThread().name}" }
    }

    companion object {
        fun newBackground(name: String): ThreadController {
            val thread = HandlerThread(name)
            // The thread must be started before its looper is taken.
            thread.start()
            return ThreadController(thread.looper)
        }
    }
}
