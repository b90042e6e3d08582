package yo.lib.mp.model.landscape.saf

import n5.AppServices
import pd.DocumentFiles
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask

/** Makes the new landscape's folder in the document tree; its name is the id. */
class AcquireNewSafLandscapeIdTask : AcquireNewLandscapeIdTask() {
    override fun doRun() {
        val newId = AppServices.newId()
        checkNotNull(DocumentFiles.root.createDirectory(newId)) { "Can't create folder $newId" }
        id = newId
    }
}
