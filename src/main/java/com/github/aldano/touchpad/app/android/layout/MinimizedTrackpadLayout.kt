/*
 * Drives the collapsed form of the trackpad: an inflated view holding two images, one per state,
 * of which the live state shows its own. The current state sits in a RaiiProp; a state's init
 * makes its image visible, clickable and wires a touch chain to it, its close hides it again, and
 * a double tap on the image sets the other state. A single tap in either state maximizes the
 * trackpad, while a drag either maximizes it and steers the cursor or reports positions so the
 * host can move the minimized view. Every effect goes out through Strategy, and two listeners keep
 * the view's size and tint in step with the strategy's props.
 */
package com.github.aldano.touchpad.app.android.layout

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.github.aldano.androidlib.core.layoutInflater
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.getValue
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.setValue
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureTimeoutsPersister
import com.github.aldano.touchpad.app.android.touch.AbstractTouchListener
import com.github.aldano.touchpad.app.android.touch.DefaultTouchSessionFactory
import com.github.aldano.touchpad.app.android.touch.PrimaryPointerFilterTouchListener
import com.github.aldano.touchpad.app.android.touch.TouchHandler
import com.github.aldano.touchpad.app.android.util.Xy
import java.io.Closeable
import java.io.Serializable
import kotlinx.android.extensions.LayoutContainer

/**
 * Members initialize in textual order, so layout and maximizeOnClick must stay above state: the
 * State constructors read both and would see null if state were declared first.
 */
class MinimizedTrackpadLayout(
    val context:Context,
    initialTrackpadMode:Mode,
    val strategy:Strategy):Closeable
{
    // Detaches the size and tint listeners created below.
    override fun close()
    {
        sizeUpdater.close()
        backgroundTintUpdater.close()
    }

    // Host-side callbacks and props. The two props are watched for changes, while
    // dragToMoveCursorSensitivity is read again on every drag step, so a changed value applies
    // mid-drag.
    interface Strategy
    {
        fun maximizeTrackpad()
        fun setMouseLocationToPosition(position:Xy?)
        fun doCursorCommand(cursorCommand:GestureDispatching.CursorCommand)
        fun dragTrackpad(
            actionDown:Xy,
            actionMove:Xy,
            immediateVelocity:Xy)
        fun dragTrackpadEnd()
        val diameter:ReadOnlyProp<Unit,Int>
        val backgroundTintColor:ReadOnlyProp<Unit,Int>
        val dragToMoveCursorSensitivity:Float
    }

    // Each subclass owns one image: its init shows that image and attaches the gesture handling,
    // and its close reverses the visibility and clickability. The image left on screen therefore
    // matches the live state only if the replaced state gets closed.
    internal sealed class State:Closeable
    {
        // Dragging on the locked image moves the cursor; double tap switches to moving the
        // trackpad.
        class DragToMoveCursor(val layout:MinimizedTrackpadLayout):State()
        {
            override fun close()
            {
                layout.layout.containerView.findViewById<ImageView>(R.id.locked_trackpad).visibility = View.INVISIBLE
                layout.layout.containerView.findViewById<ImageView>(R.id.locked_trackpad).isClickable = false
            }

            init
            {
                layout.layout.containerView.findViewById<ImageView>(R.id.locked_trackpad).visibility = View.VISIBLE
                layout.layout.containerView.findViewById<ImageView>(R.id.locked_trackpad).isClickable = true
                layout.layout.containerView.findViewById<ImageView>(R.id.locked_trackpad).
                    setOnTouchListener(
                        AbstractTouchListener(
                            PrimaryPointerFilterTouchListener(
                                TouchHandler(
                                    DefaultTouchSessionFactory(
                                        TouchHandler.Actions(
                                            onClick = Opt.of(TouchHandler.OneShotAction.OnClickListenerAdapter(layout.maximizeOnClick)),
                                            onLongClick = Opt.of(),
                                            onDoubleClick = Opt.of(TouchHandler.OneShotAction.LambdaAdapter {layout.state setValue {Opt.of(DragToMoveTrackpad(layout))}}),
                                            onDrag = Opt.of(object:TouchHandler.DragAction
                                            {
                                                // Maximizes first, then puts the mouse at the touch
                                                // point, then opens a cursor Move stamped with the
                                                // event time; later steps refer back to this same
                                                // Move object.
                                                override fun dragStart(firstPosition:Xy,eventTime:Long):TouchHandler.DragAction.DragContinuation
                                                {
                                                    layout.strategy.maximizeTrackpad()
                                                    layout.strategy.setMouseLocationToPosition(firstPosition)
                                                    val move = GestureDispatching.CursorCommand.Begin.Move(eventTime)
                                                    layout.strategy.doCursorCommand(move)
                                                    return object:TouchHandler.DragAction.DragContinuation
                                                    {
                                                        // Relative motion is scaled before sending, e.g. a
                                                        // delta of (4, -2) with sensitivity 1.5 sends (6,
                                                        // -3).
                                                        override fun dragContinue(currentPosition:Xy,deltaPosition:Xy,eventTime:Long)
                                                        {
                                                            layout.strategy.doCursorCommand(GestureDispatching.CursorCommand.Continuation.Continue(
                                                                move,
                                                                eventTime,
                                                                deltaPosition*layout.strategy.dragToMoveCursorSensitivity))
                                                        }

                                                        // The fling velocity is dropped; the Move is just
                                                        // finished, with no coasting.
                                                        override fun dragEnd(flingVelocity:Xy,eventTime:Long)
                                                        {
                                                            layout.strategy.doCursorCommand(GestureDispatching.CursorCommand.Continuation.Finish(move,eventTime))
                                                        }
                                                    }
                                                }
                                            }),
                                            onFling = Opt.of(),
                                            onPinch = Opt.of()),
                                        TrackpadGestureTimeoutsPersister.systemDefaults)))))
            }
        }

        // Dragging on the unlocked image reports positions so the host can move the minimized
        // trackpad; double tap switches to cursor mode.
        class DragToMoveTrackpad(val layout:MinimizedTrackpadLayout):State()
        {
            override fun close()
            {
                layout.layout.containerView.findViewById<ImageView>(R.id.unlocked_trackpad).visibility = View.INVISIBLE
                layout.layout.containerView.findViewById<ImageView>(R.id.unlocked_trackpad).isClickable = false
            }

            init
            {
                layout.layout.containerView.findViewById<ImageView>(R.id.unlocked_trackpad).visibility = View.VISIBLE
                layout.layout.containerView.findViewById<ImageView>(R.id.unlocked_trackpad).isClickable = true
                layout.layout.containerView.findViewById<ImageView>(R.id.unlocked_trackpad).
                    setOnTouchListener(
                        AbstractTouchListener(
                            PrimaryPointerFilterTouchListener(
                                TouchHandler(
                                    DefaultTouchSessionFactory(
                                        TouchHandler.Actions(
                                            onClick = Opt.of(TouchHandler.OneShotAction.OnClickListenerAdapter(layout.maximizeOnClick)),
                                            onLongClick = Opt.of(),
                                            onDoubleClick = Opt.of(TouchHandler.OneShotAction.LambdaAdapter {layout.state setValue {Opt.of(DragToMoveCursor(layout))}}),
                                            onDrag = Opt.of(object:TouchHandler.DragAction
                                            {
                                                // One DragAction object serves every drag in this
                                                // state, so each dragStart overwrites this value;
                                                // the starting value matters only if dragContinue
                                                // could run before a dragStart.
                                                var downPosition:Xy = Xy(0f,0f)

                                                override fun dragStart(firstPosition:Xy,eventTime:Long):TouchHandler.DragAction.DragContinuation
                                                {
                                                    downPosition = firstPosition
                                                    return object:TouchHandler.DragAction.DragContinuation {
                                                        /**
                                                         * Every step passes the original down point, the
                                                         * current point and the last step's delta as
                                                         * immediateVelocity, so the host can place the view
                                                         * from the down point and current point alone.
                                                         */
                                                        override fun dragContinue(currentPosition:Xy,deltaPosition:Xy,eventTime:Long)
                                                        {
                                                            layout.strategy.dragTrackpad(
                                                                actionDown = downPosition,
                                                                actionMove = currentPosition,
                                                                immediateVelocity = deltaPosition)
                                                        }

                                                        /**
                                                         * Fling velocity is ignored; the host is only told
                                                         * the drag ended.
                                                         */
                                                        override fun dragEnd(flingVelocity: Xy, eventTime: Long)
                                                        {
                                                            layout.strategy.dragTrackpadEnd()
                                                        }
                                                    }
                                                }
                                            }),
                                            onFling = Opt.of(),
                                            onPinch = Opt.of()),
                                        TrackpadGestureTimeoutsPersister.systemDefaults)))))
            }
        }
    }

    // Each value maps to exactly one State subclass in the constructor's when.
    enum class Mode:Serializable
    {
        DRAG_TO_MOVE_CURSOR,
        DRAG_TO_MOVE_TRACKPAD,
    }

    // The inflated container, for the host to add to its own view tree.
    val rootView:View get() = layout.containerView

    private val layout = Layout(context)

    // Passes null as the mouse position, unlike the drag path, which passes the touch point before
    // maximizing.
    private val maximizeOnClick = View.OnClickListener {
        strategy.setMouseLocationToPosition(null)
        strategy.maximizeTrackpad()
    }

    // Hides both images before any state is built, so only the image of the initial state becomes
    // visible afterwards.
    init
    {
        layout.containerView.findViewById<ImageView>(R.id.unlocked_trackpad).visibility = View.INVISIBLE
        layout.containerView.findViewById<ImageView>(R.id.unlocked_trackpad).isClickable = false
        layout.containerView.findViewById<ImageView>(R.id.locked_trackpad).visibility = View.INVISIBLE
        layout.containerView.findViewById<ImageView>(R.id.locked_trackpad).isClickable = false
    }

    // Applies the same single-colour tint to both images, so the hidden one already has the right
    // colour when a state switch shows it.
    private val backgroundTintUpdater = listen(listOf(strategy.backgroundTintColor)) {
        val color = strategy.backgroundTintColor.getValue()
        layout.containerView.findViewById<ImageView>(R.id.unlocked_trackpad).backgroundTintList = ColorStateList.valueOf(color)
        layout.containerView.findViewById<ImageView>(R.id.locked_trackpad).backgroundTintList = ColorStateList.valueOf(color)
    }

    // Gives the container and both images the same square size, e.g. a diameter of 120 yields 120
    // by 120 for all three. The container needs explicit params here because it is inflated with
    // no parent.
    private val sizeUpdater = listen(listOf(strategy.diameter)) {
        layout.containerView.layoutParams = RelativeLayout.LayoutParams(strategy.diameter.getValue(),strategy.diameter.getValue())
        layout.containerView.findViewById<ImageView>(R.id.unlocked_trackpad).layoutParams = RelativeLayout.LayoutParams(strategy.diameter.getValue(),strategy.diameter.getValue())
        layout.containerView.findViewById<ImageView>(R.id.locked_trackpad).layoutParams = RelativeLayout.LayoutParams(strategy.diameter.getValue(),strategy.diameter.getValue())
    }

    // Builds the initial state eagerly, so its image is shown and wired during construction of
    // this class.
    private val state = RaiiProp(Opt.of(when (initialTrackpadMode)
    {
        Mode.DRAG_TO_MOVE_CURSOR -> State.DragToMoveCursor(this)
        Mode.DRAG_TO_MOVE_TRACKPAD -> State.DragToMoveTrackpad(this)
    }))

    // getValue yields a function whose result is the Opt holding the state.
    val mode:Mode get() = when (state.getValue()().opt)
    {
        is State.DragToMoveCursor -> Mode.DRAG_TO_MOVE_CURSOR
        is State.DragToMoveTrackpad -> Mode.DRAG_TO_MOVE_TRACKPAD
        // An empty Opt reports trackpad mode.
        null -> Mode.DRAG_TO_MOVE_TRACKPAD
    }

    // Inflating with a null root leaves the container without layout params from its XML, which is
    // why sizeUpdater assigns them.
    private class Layout(context:Context):LayoutContainer
    {
        override val containerView:View = context.layoutInflater.inflate(R.layout.layout__minimized_trackpad,null)
    }
}
