// Stand-in for the UI toolkit's slider: holds its value and range, and fires press, change and
// release as a finger would.
package widgets

import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObject

class RsSlider : DisplayObject() {
    abstract class ValueFormatter {
        abstract fun format(value: Float): String
    }

    val onChange = EventSignal<RsSlider>()
    val onPress = EventSignal<RsSlider>()
    val onRelease = EventSignal<RsSlider>()
    private var value = 0f
    private var min = 0f
    private var max = 1f
    private var state = 1
    private var padding = 0f
    private var title = ""
    private var showValue = true
    private var style: Any? = null
    private var formatter: ValueFormatter? = null

    fun getValue() = value
    fun setValue(v: Float) { value = v }
    fun setMin(v: Float) { min = v }
    fun setMax(v: Float) { max = v }
    fun setTitle(v: String) { title = v }
    fun setShowValue(v: Boolean) { showValue = v }
    fun setStyle(v: Any?) { style = v }
    fun setValueFormatter(v: ValueFormatter) { formatter = v }
    fun setPaddingLeft(v: Float) { padding = v }
    fun setPaddingRight(v: Float) { padding = v }
    fun setPaddingTop(v: Float) { padding = v }
    fun setPaddingBottom(v: Float) { padding = v }

    /** 1 while idle, 2 while pressed. */
    fun getState() = state

    override fun validate() {
        height = 40f + 2 * padding
    }

    fun press() {
        state = 2
        onPress.dispatch(this)
    }

    fun drag(v: Float) {
        value = v.coerceIn(min, max)
        onChange.dispatch(this)
    }

    fun release() {
        state = 1
        onRelease.dispatch(this)
    }
}
