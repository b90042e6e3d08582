// Stand-in for the UI toolkit's text label and text field: plain holders of their text.
package ui

import rs.lib.mp.pixi.DisplayObject

class TextField {
    private var text = ""

    fun setText(value: String) {
        text = value
    }

    fun getText() = text
}

class TextLabel : DisplayObject() {
    private val textField = TextField()

    fun setup() {}

    fun getTextField() = textField
}
