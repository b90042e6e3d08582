/*
 * Lets the user pick a JPEG photo from the given source and creates a new landscape on disk from
 * it. A cancelled or empty pick sends the wizard back. Otherwise a composite task first gets a new
 * landscape id, and once that id is known it adds a manifest save and a photo save to the same
 * group. The step closes when the whole group finishes, but only if it is still running.
 */
package app.author.wizard

import app.author.AuthorWindow
import author.AuthoringUi

import image.ImageData

import rs.lib.mp.task.CompositeTask

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeDiskRepository

class PhotoLandscapeStep(private val source: AuthoringUi.PhotoSource): WizardStep() {
    override fun onStop() {}

    override fun onStart() {
        threadController.post {
            host.getEnvironment().setMode(AuthorWindow.Mode.REGULAR)
        }
        host.setPhoto(null)
        host.getEnvironment().authoringUi().pickPhoto(source, ImageData.Format.JPEG) { image ->
            host.setPreviewImage(image)
            val photo = image?.data
            if (photo == null) {
                host.goBack()
                return@pickPhoto
            }
            val repo = YoModel.landscapeDiskRepository
            val group = CompositeTask()
            val newIdTask = repo.acquireNewId()
            newIdTask.onFinishSignal.listen {
                // Without an id no save tasks are added, so the group finishes without writing
                // anything.
                val id = newIdTask.id ?: return@listen
                host.setLandscapeId(id)
                group.add(host.createSaveManifestTask())
                group.add(repo.saveFile(id, photo, LandscapeDiskRepository.File.PHOTO))
            }
            group.add(newIdTask)
            group.onFinishSignal.listen {
                if (isRunning) {
                    close()
                }
            }
            group.start()
        }
    }
}
