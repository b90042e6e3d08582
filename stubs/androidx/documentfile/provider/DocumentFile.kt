// Stand-in for androidx.documentfile.provider.DocumentFile (the document-file library) over a document
// provider's tree, backed by java.io.File. The served library's file-backed DocumentFile adds the MIME
// type's extension to a name that has it ("mask.png.png"), and Robolectric can't query a documents
// provider ("Pre-Android-O query format not supported"), so the tree is stood in for here.
package androidx.documentfile.provider

import android.net.Uri
import java.io.File

class DocumentFile private constructor(private var file: File) {
    val name: String get() = file.name
    val uri: Uri get() = Uri.fromFile(file)

    fun exists() = file.exists()

    fun listFiles(): Array<DocumentFile> = file.listFiles()?.map(::DocumentFile)?.toTypedArray() ?: emptyArray()

    /** Always a new, empty document: as a document provider does, a taken name gets " (n)" before its extension. */
    fun createFile(mimeType: String, displayName: String): DocumentFile? {
        val dot = displayName.lastIndexOf('.').takeIf { it > 0 } ?: displayName.length
        return generateSequence(0) { it + 1 }
            .map { n -> if (n == 0) displayName else displayName.substring(0, dot) + " ($n)" + displayName.substring(dot) }
            .map { File(file, it) }.first { !it.exists() }
            .takeIf { it.createNewFile() }?.let(::DocumentFile)
    }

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
