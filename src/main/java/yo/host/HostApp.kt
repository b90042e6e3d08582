package yo.host

import android.app.Application
import c0.DocumentFile
import core.Platform
import pd.DocumentFiles
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository
import java.io.File

/** The app's start: sets up what the app needs. */
class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        Platform.context = this
        DocumentFiles.root = DocumentFile.fromFile(File(filesDir, "landscapes").apply { mkdirs() })
        YoModel.landscapeDiskRepository = LandscapeSafRepository()
    }

    companion object {
        private lateinit var instance: HostApp

        fun get(): HostApp = instance
    }
}
