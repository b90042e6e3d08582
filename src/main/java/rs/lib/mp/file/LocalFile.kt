/*
 * Holds a path and makes a new java.io.File for each existence check, delete or rename.
 */
package rs.lib.mp.file

import java.io.File

class LocalFile(val path: String) {
    constructor(parent: String, name: String) : this(File(parent, name).path)

    fun exists() = File(path).exists()

    fun delete() = File(path).delete()

    fun renameTo(file: LocalFile) = File(path).renameTo(File(file.path))
}
