/*
 * Storage interface for landscapes: each operation returns a task whose finish reports the
 * outcome, and a new landscape's id comes from its acquire task.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.task.Task

abstract class LandscapeDiskRepository(protected val logTag: String) {
    enum class File { MASK, PHOTO }

    abstract fun acquireNewId(): AcquireNewLandscapeIdTask

    abstract fun deleteLandscape(landscapeId: String): Task

    abstract fun saveFile(id: String, text: String): Task

    abstract fun saveFile(id: String, data: ByteArray, file: File): Task
}

/** Gives [id] of a new landscape when it finishes. */
abstract class AcquireNewLandscapeIdTask : Task() {
    var id: String? = null
        protected set
}
