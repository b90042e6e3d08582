/*
 * Checks the landscape disk repository's folders under filesDir/landscapes: acquiring new ids,
 * saving manifests and byte files, backups, failed writes and deletion. Repository calls return
 * tasks; run starts one and idles the main looper in 5 ms sleeps until it finishes, so a task that
 * never finishes hangs the test. Results are checked straight on disk.
 */
package yo.lib.mp.model.landscape.saf

import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeDiskRepository.File.MASK
import java.io.File
import java.io.IOException
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class LandscapeSafRepositoryTest {
    private val repo get() = YoModel.landscapeDiskRepository
    private val root get() = File(RuntimeEnvironment.getApplication().filesDir, "landscapes")

    private fun <T : Task> run(task: T): T {
        task.start()
        while (!task.isFinished) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return task
    }

    private fun newId() = run(repo.acquireNewId()).id!!

    @Test
    fun newIdsSaveAndDelete() {
        val id = newId()
        assertNotEquals(id, newId())
        // Each acquired id gets its own folder: two ids give two folders.
        assertEquals(2, root.list()!!.size)
        run(repo.saveFile(id, "{\"a\":1}"))
        run(repo.saveFile(id, "{\"a\":2}"))
        val dir = File(root, id)
        // Two saves leave only the manifest, holding the second content, with no backup or
        // temporary file beside it.
        assertEquals(listOf("landscape.ywlj"), dir.list()!!.toList())
        assertEquals("{\"a\":2}", File(dir, "landscape.ywlj").readText())
        assertTrue(run(repo.deleteLandscape(id)).isSuccess)
        assertFalse(dir.exists())
    }

    @Test
    fun bytesReplaceExistingFile() {
        val id = newId()
        val mask = File(root, "$id/mask.png").apply { writeBytes(byteArrayOf(9, 9, 9)) }
        // MASK writes mask.png and replaces the bytes already there without leaving an extra file.
        run(repo.saveFile(id, byteArrayOf(1, 2), MASK))
        assertArrayEquals(byteArrayOf(1, 2), mask.readBytes())
        assertEquals(1, mask.parentFile!!.list()!!.size)
    }

    @Test
    fun failedBackupDeleteLeavesBackup() {
        val id = newId()
        // a non-empty folder can be renamed but not deleted
        File(root, "$id/mask.png/x").apply { parentFile!!.mkdirs(); writeText("x") }
        run(repo.saveFile(id, byteArrayOf(1), MASK))
        assertArrayEquals(byteArrayOf(1), File(root, "$id/mask.png").readBytes())
        // The new mask is in place, and the renamed old one remains as old_…_mask.png because it
        // is a non-empty folder that cannot be deleted.
        assertTrue(File(root, id).list()!!.any { it.startsWith("old_") && it.endsWith("_mask.png") })
    }

    @Test
    fun failedManifestWriteKeepsOldManifestAndFails() {
        val id = newId()
        run(repo.saveFile(id, "{\"a\":1}"))
        val full = object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") }
        val newFile = Uri.fromFile(File(root, "$id/new_landscape.ywlj"))
        // Writes through new_landscape.ywlj in this landscape's folder now fail, so the save must
        // report an error and keep the old manifest.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStream(newFile, full)
        assertNotNull(run(repo.saveFile(id, "{\"a\":2}")).getError())
        assertEquals("{\"a\":1}", File(root, "$id/landscape.ywlj").readText())
    }

    @Test
    fun deleteOfMissingFolderFails() {
        // Deleting a folder that was never created reports an error, not success.
        assertNotNull(run(repo.deleteLandscape("missing")).getError())
    }
}
