// Stand-in for the UI toolkit's skins and text formats: plain holders of their values.
package gui

typealias Button = controls.Button

class FontStyle(val size: Float)

class TextItemFormat(private val fontStyle: FontStyle) {
    fun getFontStyle() = fontStyle
}

class AlphaSkin {
    private var color = 0
    private var alpha = 1f
    private var fillColor = 0
    private var border: Any? = null
    private var shadow: Any? = null

    fun setColor(value: Int) { color = value }
    fun setAlpha(value: Float) { alpha = value }
    fun setFillColor(value: Int) { fillColor = value }
    fun setBorder(value: Any?) { border = value }
    fun setShadow(value: Any?) { shadow = value }
}
