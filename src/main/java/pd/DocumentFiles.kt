package pd

import androidx.documentfile.provider.DocumentFile

/** The landscapes' document tree: one folder per landscape id under [root]. */
object DocumentFiles {
    /** Set at the app's start. */
    lateinit var root: DocumentFile

    fun documentById(id: String): DocumentFile? = findFile(root, id)

    fun findFile(dir: DocumentFile, name: String): DocumentFile? = dir.listFiles().firstOrNull { it.name == name }
}
