/*
 * Shows a draggable bubble over the photo so the user can set the horizon line, and writes the
 * chosen level into the landscape manifest. onActivate hides the bars and controls, turns off
 * gestures, landscape drag and zoom, and stacks a shade, a message label and the thumb above the
 * content view. onDeactivate restores the drag and zoom states it saved and removes those views
 * again. Motion events on the thumb feed setLevel, which clamps the value, invalidates the layout
 * and posts the manifest write. updateLayout then places the shade, thumb and label from the
 * level. onActivate must run before onDeactivate, because the thumb only exists after activation.
 */
package app.author.wizard

import assets.Assets

import core.Logger
import core.Threads

import i18n.Localization

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Sprite

import ui.TextLabel

import yo.lib.mp.model.landscape.LandscapeTransform

import kotlin.math.min

class HorizonLevelStep: WizardPage(Localization.translate("Horizon Level")) {
    /**
     * The level and its bounds are y values in mapLayer local coordinates, that is view units of
     * the scaled photo. maxLevel is reset to the photo height on each activation.
     */
    private var minLevel = 0
    private var level = 0
    private var maxLevel = 100

    /**
     * A new thumb is created on every activation, so any access before the first onActivate
     * throws.
     */
    private lateinit var thumb: Sprite

    /**
     * One shade instance is reused across activations; it covers the area below the horizon line.
     */
    private val shade by lazy {
        Quad()
    }

    override fun onDeactivate() {
        screen().topBar().setVisible(true)
        rootView().setControlsVisible(true)
        editor().ui().navigation().gestureController().setEnabled(true)
        // Puts back the states that onActivate read before disabling them.
        editor().context.setDragEnabled(wasLandscapeDragEnabled)
        editor().landscapeView().setZoomEnabled(wasZoomEnabled)
        screen().setEditMode(false)
        screen().removeChild(shade)
        // Detaches the listener from this activation's thumb, since the next activation builds a
        // new sprite.
        thumb.onMotion.remove(motionListener)
        screen().removeChild(thumb)
        screen().removeChild(messageLabel)
    }

    override fun onActivate() {
        super.onActivate()
        screen().topBar().setVisible(false)
        rootView().setControlsVisible(false)
        editor().ui().navigation().gestureController().setEnabled(false)
        wasLandscapeDragEnabled = editor().context.isDragEnabled()
        editor().context.setDragEnabled(false)
        val view = editor().landscapeView()
        wasZoomEnabled = view.isZoomEnabled()
        view.setZoomEnabled(false)
        screen().setEditMode(true, 2)

        // Each ++i inserts the next view directly above the previous one, so the stack over the
        // content view is shade, label, then thumb, and the thumb is on top to get touches first.
        var i = screen().children.indexOf(contentView())

        shade.setColor(0x73d569)
        shade.setAlpha(0.5f)
        screen().addChildAt(shade, ++i)

        val assets = Assets.instance()
        thumb = assets.uiAtlas().createSprite("horizon_bubble")
        // Centering the pivot lets updateLayout set x/y as the bubble's center on the horizon
        // line.
        thumb.setPivotX(thumb.getTexture().getFrame().getWidth() / 2f)
        thumb.setPivotY(thumb.getTexture().getFrame().getHeight() / 2f)
        thumb.setInteractive(true)
        thumb.onMotion.add(motionListener)
        screen().addChildAt(messageLabel, ++i)
        screen().addChildAt(thumb, ++i)

        minLevel = 0
        maxLevel = view.getPhotoHeight()
        // The manifest stores photo units; multiplying by the photo scale gives view units, e.g.
        // 500 at scale 0.5 gives 250, while a negative value means the manifest has no level.
        val modelLevel = (view.getLandscapeInfo().manifest.horizonLevel * view.getPhotoScale()).toInt()
        Logger.debug("view.manifest.level=" + modelLevel)
        val initialLevel = if (modelLevel < 0) {
            // set initial value here, there is no value in the manifest
            (maxLevel * 0.8f).toInt()
        } else {
            modelLevel
        }
        // setLevel returns early when the value equals the current level, so in that case no
        // invalidate or manifest write happens.
        setLevel(initialLevel)
        // Posted so the next button is updated after activation has finished on the main thread.
        Threads.mainThread().post { wizard().updateNextButton() }
    }

    override fun updateLayout() {
        val t = LandscapeTransform()
        // Fits the whole photo inside the screen, e.g. a 1080x1920 screen and a 2000x1500 photo
        // give min(0.54, 1.28) = 0.54; zero pan anchors the photo at the top-left.
        t.scale = min(screen().width / editor().landscapeView().getPhotoWidth(), screen().height / editor().landscapeView().getPhotoHeight())
        t.pan.x = 0f
        t.pan.y = 0f
        editor().landscapeView().applyTransform(t)

        val point = Point()
        // While a drag is active the thumb follows the finger horizontally; otherwise it sits at
        // the screen center.
        if (lockedPoint != null) {
            point.set(lockedPoint as Point)
            screen().globalToLocal(point, point)
            thumb.x = point.x
        } else {
            thumb.x = screen().width / 2f
        }

        // The global origin mapped into thumb coordinates gives the screen's left edge, so the hit
        // rect spans the whole row at thumb height and a touch anywhere along the line grabs it.
        tmpPoint.x = 0f
        tmpPoint.y = 0f
        thumb.globalToLocal(tmpPoint, tmpPoint)
        val tLeft = tmpPoint.x
        val w = screen().width
        thumb.setHitRect(Rectangle(tLeft, 0f, w, thumb.height))

        point.x = 0f
        // The level is in mapLayer space, so it is mapped to global y to place the shade top and
        // the thumb center.
        point.y = level.toFloat()
        mapLayer.localToGlobal(point, point)
        shade.x = 0f
        shade.y = point.y
        shade.setSize(screen().width, rootView().height - point.y)
        thumb.y = point.y

        // Validated first so the width and height used for centering are current.
        messageLabel.validate()
        messageLabel.x = screen().width / 2f - messageLabel.width / 2f
        messageLabel.y = point.y - thumb.height / 2 - messageLabel.height

        val spacing = screen().spacing
        val messageBottomLimit = screen().bottomBar().y - spacing
        // Keeps the label above the bottom bar even when the line is near the bottom.
        if (messageLabel.y + messageLabel.height > messageBottomLimit) {
            messageLabel.y = messageBottomLimit - messageLabel.height
        }
    }

    private var wasZoomEnabled = false
    private val tmpPoint = Point()

    private var touchPoint: Point? = null
    /**
     * Global position of the primary pointer during a drag; null after endDrag, which recenters
     * the thumb.
     */
    private var lockedPoint: Point? = null
    private val mapLayer: Container
        get() = editor().landscapeController().contentContainer()

    private val messageLabel: TextLabel by lazy {
        val textView = TextLabel()
        textView.name = "message-label"
        textView.setup()
        textView.getTextField().setText(Localization.translate("Set horizon level"))
        textView
    }

    private var wasLandscapeDragEnabled = false

    /**
     * Action 3 ends the drag the same way a release does; down and up events are consumed, moves
     * are not.
     */
    private val motionListener = object : EventListener<RsMotionEvent>() {
        override fun onEvent(event: RsMotionEvent?) {
            val motionEvent = event as RsMotionEvent
            when {
                motionEvent.getAction() == 3 -> {
                    handleTap(motionEvent)
                }

                motionEvent.isDown() -> {
                    motionEvent.consumed = true

                    startDrag(motionEvent)
                }

                motionEvent.isMove() -> {

                    moveDrag(motionEvent)
                }

                motionEvent.isUp() -> {
                    motionEvent.consumed = true

                    endDrag(motionEvent)
                }
            }
        }
    }

    private fun handleTap(e: RsMotionEvent) {
        endDrag(e)
    }

    private fun startDrag(e: RsMotionEvent) {
        touchPoint = Point(e.getX(), e.getY())
        // Only the primary pointer moves the line.
        if (e.isPrimary()) {
            lockedPoint = touchPoint
            applyDragPoint(lockedPoint!!)
        }
    }

    private fun endDrag(e: RsMotionEvent) {
        // Clearing the lock and invalidating returns the thumb to the center; the label and bottom
        // bar hidden while dragging come back.
        lockedPoint = null
        messageLabel.setVisible(true)
        screen().bottomBar().setVisible(true)
        invalidate()
        Threads.mainThread().post { wizard().updateNextButton() }
    }

    private fun moveDrag(e: RsMotionEvent) {
        if (e.isPrimary()) {
            lockedPoint = Point(e.getX(), e.getY())
            applyDragPoint(lockedPoint!!)
        }
    }

    private fun applyDragPoint(p: Point) {
        // Reuses the shared scratch point, so its earlier contents are overwritten; the pointer's
        // local y becomes the new level.
        val point = tmpPoint
        point.set(p)
        mapLayer.globalToLocal(point, point)
        setLevel(point.y.toInt())
        messageLabel.setVisible(false)
        screen().bottomBar().setVisible(false)
    }

    fun setLevel(value: Int) {
        // The comparison uses the raw value, so an out-of-range value that clamps to the current
        // level still triggers invalidate and a write.
        if (level == value) return
        level = value
        if (level < minLevel) {
            level = minLevel
        }
        if (level > maxLevel) {
            level = maxLevel
        }
        invalidate()
        // Converts back to photo units, e.g. 250 / 0.5 = 500, truncated by toInt below.
        val horizonLevel = level / editor().landscapeView().getPhotoScale()
        val info = editor().landscape().mainInfo

        val manifest = info.manifest
        // The level is captured before posting, so each call queues its own write with the value
        // it had at that moment.
        Threads.mainThread().post {
            manifest.modifySealed {
                manifest.defaultView.horizonLevel = horizonLevel.toInt()
            }
            info.requestDelta().setManifest(true)
            info.apply()
        }
    }

}
