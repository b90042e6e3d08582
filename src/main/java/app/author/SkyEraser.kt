/*
 * Overwrites a landscape's mask.png with an all-black PNG the size of the current mask and calls
 * back once the save task finishes. With no readable mask nothing is saved and the callback is
 * never called.
 */
package app.author

import android.graphics.Bitmap
import android.graphics.Color
import photo.PhotoLandscapeView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import java.io.ByteArrayOutputStream

/** Replaces a landscape's mask with one that has no sky. */
class SkyEraser {
    fun erase(landscapeId: String, callback: () -> Unit) {
        val mask = PhotoLandscapeView.readMask(landscapeId) ?: return
        val bitmap = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
        // Black has a red channel of 0, so readMask reads it back as 0, which is ground, at every
        // pixel.
        bitmap.eraseColor(Color.BLACK)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        val task = YoModel.landscapeDiskRepository.saveFile(landscapeId, out.toByteArray(), LandscapeDiskRepository.File.MASK)
        task.onFinishSignal.once { callback() }
        task.start()
    }
}
