/*
 * Checks task behaviour on Platform's background thread: a TaskGroup waits for children added
 * while it runs, a consumed error can be retried to success, and a post to Platform.mainThread
 * runs on the main looper. flush drains pending work before each assertion.
 */
package rs.lib.mp.task

import android.os.Looper
import app.author.AuthorTestKit.flush
import core.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.Event

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    private fun background(run: () -> Unit) = object : BackgroundTask(Platform.getBackgroundThread()) {
        override fun doRun() = run()
    }

    @Test
    fun groupWaitsForChildAddedWhileRunning() {
        val group = TaskGroup()
        val late = background {}
        val first = background {}
        // late is added from first's finish handler, so the group is still running then and must
        // wait for it.
        first.onFinishSignal.once { group.add(late) }
        group.add(first)
        var groupFinishedAfterLate = false
        group.onFinishSignal.once { groupFinishedAfterLate = late.isFinished }
        group.start()
        flush()
        assertTrue(group.isSuccess && groupFinishedAfterLate)
    }

    @Test
    fun consumedErrorRetriedFinishesWithSuccess() {
        var attempts = 0
        val task = background { if (++attempts == 1) error("first attempt fails") }
        var retry: TaskEvent? = null
        // Consuming the error event keeps the task unfinished and leaves a retry handle; the
        // thrown error appears as the task error's cause.
        task.onErrorSignal.add { e: Event -> retry = (e as TaskEvent).also { it.consume() } }
        task.start()
        flush()
        assertFalse(task.isFinished)
        assertEquals("first attempt fails", task.getError()?.cause?.message)
        // The second attempt does not throw, so the task succeeds and attempts ends at 2.
        retry!!.retryHandle!!.retry(true, true)
        flush()
        assertTrue(task.isSuccess)
        assertEquals(2, attempts)
    }

    @Test
    fun postedActionRunsOnMainThread() {
        var onMain = false
        Platform.getBackgroundThread().post { Platform.mainThread.post { onMain = Looper.myLooper() == Looper.getMainLooper() } }
        flush()
        assertTrue(onMain)
    }
}
