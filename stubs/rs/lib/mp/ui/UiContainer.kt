// Stand-in for the UI toolkit's containers: plain containers that hold their layout and content.
package rs.lib.mp.ui

import gui.AlphaSkin
import layout.Layout
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

open class UiContainer : Container() {
    var alignment = 0
    var layout = Layout()

    fun add(child: DisplayObject, flags: Int) = addChild(child)
}

class LayoutBox(layout: Layout) : UiContainer() {
    init {
        this.layout = layout
    }
}

class ControlBox(private val content: DisplayObject) : UiContainer() {
    private val background = AlphaSkin()

    fun initialize() = addChild(content)

    fun getContent() = content

    fun getBackground(): Any = background
}
