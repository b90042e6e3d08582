/*
 * Holds the process-wide Android context and two thread controllers, each created on first use:
 * one for the main looper and a background one named worker. getBackgroundThread and
 * AppServices.taskDispatcher hand out the worker.
 */
package core

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import rs.lib.mp.thread.ThreadController
import java.util.Locale

@SuppressLint("StaticFieldLeak")
object Platform {
    /** The Android context, set at the app's start. */
    lateinit var context: Context

    val mainThread: ThreadController by lazy { ThreadController(Looper.getMainLooper()) }

    private val worker: ThreadController by lazy { ThreadController.newBackground("worker") }

    fun getBackgroundThread(): ThreadController = worker

    /**
     * Locale.US keeps a dot as the decimal separator, so "%.1f" of 2.5f gives "2.5".
     */
    fun formatNumber(value: Float, format: String): String = String.format(Locale.US, format, value)
}

object Threads {
    fun mainThread(): ThreadController = Platform.mainThread
}
