// Stand-in for the app's asset store: the UI atlas gives sprites made from the images in the
// assets/ folder of the class path.
package assets

import android.graphics.BitmapFactory
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture

class Assets private constructor() {
    class Atlas {
        fun createSprite(name: String): Sprite {
            val bytes = Assets::class.java.getResourceAsStream("/assets/$name.png")!!.use { it.readBytes() }
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            return Sprite(Texture(Rectangle(0f, 0f, options.outWidth.toFloat(), options.outHeight.toFloat()), bytes))
        }
    }

    private val atlas = Atlas()

    fun uiAtlas() = atlas

    companion object {
        private val instance = Assets()

        fun instance() = instance
    }
}
