package yo.host

import android.app.Application
import core.Platform

/** The app's start: sets up what the app needs. */
class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        Platform.context = this
    }

    companion object {
        private lateinit var instance: HostApp

        fun get(): HostApp = instance
    }
}
