// Stand-in for the UI toolkit's button: a plain object with a label, a skin and an action signal.
package controls

import gui.AlphaSkin
import gui.FontStyle
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObject
import ui.TextField

class Button : DisplayObject() {
    var minWidth = 0f
    var maxWidth = 0f
    val onAction = EventSignal<Event>()
    private val label = TextField()
    private val skin = AlphaSkin()
    private var fontStyle: FontStyle? = null

    fun init() {}

    fun initialize() = init()

    fun getLabel() = label

    fun getSkin(): Any = skin

    fun setFontStyle(style: FontStyle?) {
        fontStyle = style
    }

    /** What a tap does. */
    fun press() = onAction.dispatch(Event())
}
