package app.author

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import author.AuthoringUi

/**
 * Starts the landscape wizard on a new photo, or, with the extra "page" (horizon, skyEdge or
 * panAndCrop), edits that page of the selected landscape; closes when the wizard ends.
 */
class AuthorActivity : Activity() {
    lateinit var authoringUi: AndroidAuthoringUi
    lateinit var window: AuthorWindow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val metrics = resources.displayMetrics
        authoringUi = AndroidAuthoringUi(this)
        window = AuthorWindow(authoringUi, metrics.widthPixels.toFloat(), metrics.heightPixels.toFloat(), metrics.density)
        authoringUi.window = window
        val wizard = window.wizard
        val page = when (intent.getStringExtra("page")) {
            "horizon" -> wizard.orientationPage
            "skyEdge" -> wizard.photoPage
            "panAndCrop" -> wizard.landscapePage
            else -> {
                wizard.startNewLandscape(AuthoringUi.PhotoSource.GALLERY)
                // The activity closes when the wizard stops running: finished, cancelled or backed out.
                return wizard.changeEvent.add { if (!wizard.isRunning()) finish() }
            }
        }
        window.whenOpened { wizard.setPageOnFinish(page) { finish() } }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!window.wizard.goBack()) super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        authoringUi.onActivityResult(requestCode, resultCode, data)
    }
}
