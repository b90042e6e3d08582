/*
 * Sets up the app's shared state at process start. It also counts started activities so that
 * isActive can tell when the app is in view.
 */
package yo.host

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.documentfile.provider.DocumentFile
import core.Platform
import pd.DocumentFiles
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository
import java.io.File

/** The app's start: sets up what the app needs. */
class HostApp : Application() {
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        // get throws until this line has run, since instance is lateinit.
        instance = this
        Platform.context = this
        // The document tree's root is the landscapes folder in the app's private files, created if
        // missing.
        DocumentFiles.root = DocumentFile.fromFile(File(filesDir, "landscapes").apply { mkdirs() })
        YoModel.landscapeDiskRepository = LandscapeSafRepository()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Start and stop calls pair up, so the count equals the number of started activities.
            override fun onActivityStarted(activity: Activity) { startedActivities++ }
            override fun onActivityStopped(activity: Activity) { startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** True while one of the app's activities is started (visible). */
    fun isActive(): Boolean = startedActivities > 0

    companion object {
        private lateinit var instance: HostApp

        /**
         * Throws UninitializedPropertyAccessException before onCreate has run.
         */
        fun get(): HostApp = instance
    }
}
