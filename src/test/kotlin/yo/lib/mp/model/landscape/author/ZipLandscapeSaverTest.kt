package yo.lib.mp.model.landscape.author

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.options.GeneralSettings
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ZipLandscapeSaverTest {
    private val photo = byteArrayOf(1, 2, 3)
    private val mask = byteArrayOf(4, 5)

    private fun entries(id: String) = ZipFile(id.removePrefix("file://")).use { zip ->
        zip.entries().toList().associate {
            assertEquals(ZipEntry.STORED, it.method)
            it.name to zip.getInputStream(it).readBytes()
        }
    }

    @Test
    fun newFilesTakeConsecutiveCounters() {
        val first = ZipLandscapeSaver(null, "{}", photo, mask).save()!!
        val second = ZipLandscapeSaver(null, "{}", photo, mask).save()!!
        // New saves are named from a counter kept in GeneralSettings: two saves give landscape_1
        // and landscape_2 and leave the counter at 2.
        assertTrue(first.endsWith("landscape_1.yla") && second.endsWith("landscape_2.yla"))
        assertEquals(2, GeneralSettings.getSavedAuthorLandscapeCounter())
        val e = entries(second)
        assertEquals(listOf("landscape.ywlj", "photo.jpg", "mask.png"), e.keys.toList())
        assertArrayEquals("{}".toByteArray(), e["landscape.ywlj"])
        assertArrayEquals(photo, e["photo.jpg"])
        assertArrayEquals(mask, e["mask.png"])
    }

    @Test
    fun existingIdIsReplacedWithoutBackup() {
        val id = ZipLandscapeSaver(null, "{}", photo, mask).save()!!
        // Saving under an existing id returns that same id, replaces the content and leaves no
        // backup beside the file.
        assertEquals(id, ZipLandscapeSaver(id, "{\"v\":2}", photo, mask).save())
        assertArrayEquals("{\"v\":2}".toByteArray(), entries(id)["landscape.ywlj"])
        assertEquals(1, File(id.removePrefix("file://")).parentFile!!.list()!!.size)
    }

    @Test
    fun unwritableFolderGivesNull() {
        // f is a regular file, so a zip path inside it cannot be created and save returns null.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "f").apply { writeText("") }
        assertNull(ZipLandscapeSaver("file://${file.path}/x.yla", "{}", photo, mask).save())
    }
}
