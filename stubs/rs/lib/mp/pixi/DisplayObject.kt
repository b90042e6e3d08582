// Stand-in for the renderer's display tree: plain objects with position, uniform scale, size,
// visibility and children; the local/global point mapping is real.
package rs.lib.mp.pixi

import rs.lib.mp.event.EventSignal

class Point(var x: Float = 0f, var y: Float = 0f) {
    fun set(p: Point) {
        x = p.x
        y = p.y
    }
}

class Size(val width: Float, val height: Float)

class Rectangle(private val x: Float, private val y: Float, private val width: Float, private val height: Float) {
    fun getX() = x
    fun getY() = y
    fun getWidth() = width
    fun getHeight() = height
}

class Texture(private val frame: Rectangle, val pixels: ByteArray? = null) {
    fun getFrame() = frame
}

class RsMotionEvent(private val action: Int, private val x: Float, private val y: Float, private val primary: Boolean = true) {
    var consumed = false

    fun getAction() = action
    fun getX() = x
    fun getY() = y
    fun isPrimary() = primary
    fun isDown() = action == 0
    fun isUp() = action == 1
    fun isMove() = action == 2
}

open class DisplayObject {
    var name: String? = null
    var x = 0f
    var y = 0f
    var scale = 1f
    open var width = 0f
    open var height = 0f
    var parent: Container? = null
        internal set
    private var pivotX = 0f
    private var pivotY = 0f
    private var visible = true
    private var alpha = 1f
    val onMotion = EventSignal<RsMotionEvent>()

    open val stage: Stage? get() = parent?.stage

    fun requireStage(): Stage = stage ?: error("Not on stage")

    fun requireParent(): Container = parent ?: error("No parent")

    open fun setVisible(value: Boolean) {
        visible = value
    }

    fun isVisible() = visible

    fun setPivotX(value: Float) {
        pivotX = value
    }

    fun setPivotY(value: Float) {
        pivotY = value
    }

    fun setAlpha(value: Float) {
        alpha = value
    }

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    open fun validate() {}

    /** Whether a motion at this local point is for this object. */
    open fun hitTest(local: Point): Boolean = false

    fun localToGlobal(p: Point, out: Point): Point {
        var px = p.x
        var py = p.y
        var o: DisplayObject? = this
        while (o != null) {
            px = o.x + (px - o.pivotX) * o.scale
            py = o.y + (py - o.pivotY) * o.scale
            o = o.parent
        }
        out.x = px
        out.y = py
        return out
    }

    fun globalToLocal(p: Point, out: Point): Point {
        val chain = generateSequence(this) { it.parent }.toList().asReversed()
        var px = p.x
        var py = p.y
        for (o in chain) {
            px = (px - o.x) / o.scale + o.pivotX
            py = (py - o.y) / o.scale + o.pivotY
        }
        out.x = px
        out.y = py
        return out
    }
}

open class Container : DisplayObject() {
    val children = ArrayList<DisplayObject>()

    fun addChild(child: DisplayObject) = addChildAt(child, children.size)

    fun addChildAt(child: DisplayObject, index: Int) {
        child.parent?.removeChild(child)
        children.add(index, child)
        child.parent = this
    }

    fun removeChild(child: DisplayObject) {
        if (children.remove(child)) child.parent = null
    }
}

class Quad : DisplayObject() {
    var color = 0
        private set

    fun setColor(value: Int) {
        color = value
    }
}

class Sprite(private val texture: Texture) : DisplayObject() {
    private var interactive = false
    private var hitRect: Rectangle? = null
    private var maskTexture: Texture? = null
    private var sampleSize = 1

    init {
        width = texture.getFrame().getWidth()
        height = texture.getFrame().getHeight()
    }

    fun getTexture() = texture
    fun setInteractive(value: Boolean) { interactive = value }
    fun setHitRect(rect: Rectangle) { hitRect = rect }
    override fun hitTest(local: Point): Boolean {
        val r = hitRect ?: return false
        return interactive && isVisible() && local.x >= r.getX() && local.x <= r.getX() + r.getWidth() &&
            local.y >= r.getY() && local.y <= r.getY() + r.getHeight()
    }

    fun getMaskTexture() = maskTexture
    fun setMaskTexture(value: Texture?) { maskTexture = value }
    fun getSampleSize() = sampleSize
    fun setSampleSize(value: Int) { sampleSize = value }
}

class UiManager(val dpiScale: Float) {
    private val theme = Theme()
    private val styles = Styles()

    fun getTheme() = theme
    fun getStyles() = styles
}

class Theme {
    fun getSliderStyle() = "slider"
}

class Styles {
    private val text = TextStyles()

    fun getText() = text
}

class TextStyles {
    private val titleFormat = gui.TextItemFormat(gui.FontStyle(20f))

    fun getTitleFormat(): gui.TextItemFormat? = titleFormat
}

/** The root of the display tree; it hands a finger's motion to the topmost object it hits. */
class Stage(val uiManager: UiManager) : Container() {
    override val stage: Stage get() = this
    private var captured: DisplayObject? = null

    fun dispatchMotion(e: RsMotionEvent) {
        val target = captured ?: findTarget(this, Point(e.getX(), e.getY())) ?: return
        captured = if (e.isUp() || e.getAction() == 3) null else target
        target.onMotion.dispatch(e)
    }

    private fun findTarget(o: DisplayObject, global: Point): DisplayObject? {
        if (!o.isVisible()) return null
        if (o is Container) {
            for (child in o.children.asReversed()) return findTarget(child, global) ?: continue
        }
        return if (o.hitTest(o.globalToLocal(global, Point()))) o else null
    }
}
