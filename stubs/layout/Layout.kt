// Stand-in for the UI toolkit's layouts: plain holders of their settings.
package layout

open class Layout

class VerticalLayout : Layout() {
    var gap = 0f
    var padding = 0f
    var align = 0
}

class RowLayout : Layout() {
    private var gap = 0f

    fun setGap(value: Float) {
        gap = value
    }
}
