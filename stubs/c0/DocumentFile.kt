// Stand-in for androidx.documentfile.provider.DocumentFile (the document-file library), backed by java.io.File.
package c0

import android.net.Uri
import java.io.File

class DocumentFile private constructor(private var file: File) {
    val name: String get() = file.name
    val uri: Uri get() = Uri.fromFile(file)

    fun exists() = file.exists()

    fun listFiles(): Array<DocumentFile> = file.listFiles()?.map(::DocumentFile)?.toTypedArray() ?: emptyArray()

    fun createFile(mimeType: String, displayName: String): DocumentFile? =
        File(file, displayName).takeIf { it.exists() || it.createNewFile() }?.let(::DocumentFile)

    fun createDirectory(displayName: String): DocumentFile? = File(file, displayName).takeIf { it.mkdir() }?.let(::DocumentFile)

    fun renameTo(displayName: String): Boolean {
        val target = File(file.parentFile, displayName)
        if (!file.renameTo(target)) return false
        file = target
        return true
    }

    fun delete() = file.delete()

    companion object {
        fun fromFile(file: File) = DocumentFile(file)
    }
}
