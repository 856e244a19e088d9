/*
 * Turns a trackpad configuration's gesture bindings into the action set a TouchHandler runs, and
 * sends every resulting gesture to a caller-supplied Strategy. Each tap binding becomes a one-shot
 * action (minimize, click or long click). Each drag binding becomes a drag action (move,
 * interactive move or pinch) scaled by the matching sensitivity. A drag emits a Begin command when
 * it starts, Continue commands with scaled deltas while it runs, and a Finish command when it
 * ends, and every continuation points back to the Begin that opened it. Clicks are built as a
 * Begin followed at once by a Finish, with no Continue between them.
 */
package com.github.aldano.touchpad.app.android.layout

import android.view.View
import android.view.ViewConfiguration

import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.optional.SerializableOpt
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister
import com.github.aldano.touchpad.app.android.service.Trackpad
import com.github.aldano.touchpad.app.android.touch.TouchHandler
import com.github.aldano.touchpad.app.android.util.Xy

object GestureDispatching
{
    // Receives everything the actions here produce; each action holds one and only forwards to it,
    // so the strategy alone decides what a cursor command or a minimize request does.
    interface Strategy
    {
        fun doCursorCommand(cursorCommand:CursorCommand)
        fun minimizeTrackpad()
    }

    // Sealed so a when over commands is exhaustive; one stroke is a single Begin, zero or more
    // Continue, then a single Finish.
    sealed class CursorCommand
    {
        // Drag strokes carry the touch event's time here, while Click and LongClick put in 0 and a
        // timeout-based value instead.
        abstract val eventTime:Long

        sealed class Begin:CursorCommand()
        {
            data class Move(override val eventTime:Long):Begin()
            data class MoveInteractive(override val eventTime:Long):Begin()
            data class Pinch(override val eventTime:Long):Begin()
        }

        sealed class Continuation:CursorCommand()
        {
            /**
             * The Begin instance that opened this stroke, so the receiver can pair continuations
             * with their opening command; Begin types are data classes, so two Begins of the same
             * kind and time compare equal.
             */
            abstract val start:Begin
            data class Continue(override val start:Begin,override val eventTime:Long,val deltaPosition:Xy):Continuation()
            data class Finish(override val start:Begin,override val eventTime:Long):Continuation()
        }
    }

    // Builds the six slots in the order tap, double tap, long tap, drag, double-tap drag, long-tap
    // drag, which must match the parameter order of TouchHandler.Actions. Each slot is a lambda
    // invoked at once: an unset binding (SerializableOpt.None) yields null, which becomes an empty
    // Opt, and a set binding becomes a new action object holding the given strategy.
    fun Trackpad.TrackpadConfig.toTouchHandlerActions(strategy:Strategy):TouchHandler.Actions
    {
        val trackpadProfile = this
        return TouchHandler.Actions(
            {
                when (val configAction = trackpadProfile.bindings.tapAction)
                {
                    is SerializableOpt.None -> null
                    is SerializableOpt.Some -> when (val opt = configAction.opt)
                    {
                        is TrackpadGestureBindingsPersister.Model.Tap.MinimizeTrackpad -> MinimizeTrackpad(strategy)
                        is TrackpadGestureBindingsPersister.Model.Tap.Click -> Click(strategy)
                        is TrackpadGestureBindingsPersister.Model.Tap.LongClick -> LongClick(strategy)
                    }
                }?.let {Opt.of(it)} ?: Opt.of()
            }.invoke(),
            {
                when (val configAction = trackpadProfile.bindings.doubleTapAction)
                {
                    is SerializableOpt.None -> null
                    is SerializableOpt.Some -> when (val opt = configAction.opt)
                    {
                        is TrackpadGestureBindingsPersister.Model.Tap.MinimizeTrackpad -> MinimizeTrackpad(strategy)
                        is TrackpadGestureBindingsPersister.Model.Tap.Click -> Click(strategy)
                        is TrackpadGestureBindingsPersister.Model.Tap.LongClick -> LongClick(strategy)
                    }
                }?.let {Opt.of(it)} ?: Opt.of()
            }.invoke(),
            {
                when (val configAction = trackpadProfile.bindings.longTapAction)
                {
                    is SerializableOpt.None -> null
                    is SerializableOpt.Some -> when (val opt = configAction.opt)
                    {
                        is TrackpadGestureBindingsPersister.Model.Tap.MinimizeTrackpad -> MinimizeTrackpad(strategy)
                        is TrackpadGestureBindingsPersister.Model.Tap.Click -> Click(strategy)
                        is TrackpadGestureBindingsPersister.Model.Tap.LongClick -> LongClick(strategy)
                    }
                }?.let {Opt.of(it)} ?: Opt.of()
            }.invoke(),
            {
                // Sensitivities are read as Float values while the actions are built, so later
                // changes to them reach the actions only when this function runs again.
                when (val configAction = trackpadProfile.bindings.dragAction)
                {
                    is SerializableOpt.None -> null
                    is SerializableOpt.Some -> when (val opt = configAction.opt)
                    {
                        is TrackpadGestureBindingsPersister.Model.Drag.Move -> Move(trackpadProfile.sensitivities.moveSensitivity,strategy)
                        is TrackpadGestureBindingsPersister.Model.Drag.Gesture -> Gesture(trackpadProfile.sensitivities.dragSensitivity,strategy)
                        is TrackpadGestureBindingsPersister.Model.Drag.Pinch -> Pinch(trackpadProfile.sensitivities.pinchZoomSensitivity,trackpadProfile.sensitivities.pinchRotateSensitivity,strategy)
                    }
                }?.let {Opt.of(it)} ?: Opt.of()
            }.invoke(),
            {
                when (val configAction = trackpadProfile.bindings.doubleTapDragAction)
                {
                    is SerializableOpt.None -> null
                    is SerializableOpt.Some -> when (val opt = configAction.opt)
                    {
                        is TrackpadGestureBindingsPersister.Model.Drag.Move -> Move(trackpadProfile.sensitivities.moveSensitivity,strategy)
                        is TrackpadGestureBindingsPersister.Model.Drag.Gesture -> Gesture(trackpadProfile.sensitivities.dragSensitivity,strategy)
                        is TrackpadGestureBindingsPersister.Model.Drag.Pinch -> Pinch(trackpadProfile.sensitivities.pinchZoomSensitivity,trackpadProfile.sensitivities.pinchRotateSensitivity,strategy)
                    }
                }?.let {Opt.of(it)} ?: Opt.of()
            }.invoke(),
            {
                when (val configAction = trackpadProfile.bindings.longTapDragAction)
                {
                    is SerializableOpt.None -> null
                    is SerializableOpt.Some -> when (val opt = configAction.opt)
                    {
                        is TrackpadGestureBindingsPersister.Model.Drag.Move -> Move(trackpadProfile.sensitivities.moveSensitivity,strategy)
                        is TrackpadGestureBindingsPersister.Model.Drag.Gesture -> Gesture(trackpadProfile.sensitivities.dragSensitivity,strategy)
                        is TrackpadGestureBindingsPersister.Model.Drag.Pinch -> Pinch(trackpadProfile.sensitivities.pinchZoomSensitivity,trackpadProfile.sensitivities.pinchRotateSensitivity,strategy)
                    }
                }?.let {Opt.of(it)} ?: Opt.of()
            }.invoke())
    }

    // Plain cursor movement: every drag delta is multiplied by one sensitivity, e.g. sensitivity
    // 1.5 turns a delta of (4, -2) into a Continue carrying (6, -3).
    class Move(val sensitivity:Float,val strategy:Strategy):TouchHandler.DragAction
    {
        override fun dragStart(firstPosition:Xy,eventTime:Long):TouchHandler.DragAction.DragContinuation
        {
            // The Begin reaches the strategy before the continuation is returned, so the strategy
            // sees it before any Continue of the same stroke.
            return DragContinuation(CursorCommand.Begin.Move(eventTime).also {strategy.doCursorCommand(it)});
        }

        // Inner so it can use the outer strategy and sensitivity; one instance exists per drag
        // stroke and keeps that stroke's Begin.
        private inner class DragContinuation(val moveBegin:CursorCommand.Begin.Move):TouchHandler.DragAction.DragContinuation
        {
            override fun dragContinue(currentPosition:Xy,deltaPosition:Xy,eventTime:Long)
            {
                strategy.doCursorCommand(CursorCommand.Continuation.Continue(moveBegin,eventTime,deltaPosition*sensitivity))
            }

            // The fling velocity is dropped, so the Finish carries only the end time.
            override fun dragEnd(flingVelocity:Xy,eventTime:Long)
            {
                strategy.doCursorCommand(CursorCommand.Continuation.Finish(moveBegin,eventTime))
            }
        }
    }

    // Same flow as Move, but the stroke opens with Begin.MoveInteractive and uses the drag
    // sensitivity, so the strategy tells the two apart only by the Begin type.
    class Gesture(val sensitivity:Float,val strategy:Strategy):TouchHandler.DragAction
    {
        override fun dragStart(firstPosition:Xy,eventTime:Long):TouchHandler.DragAction.DragContinuation
        {
            return DragContinuation(CursorCommand.Begin.MoveInteractive(eventTime).also {strategy.doCursorCommand(it)});
        }

        private inner class DragContinuation(val moveBegin:CursorCommand.Begin.MoveInteractive):TouchHandler.DragAction.DragContinuation
        {
            override fun dragContinue(currentPosition:Xy,deltaPosition:Xy,eventTime:Long)
            {
                strategy.doCursorCommand(CursorCommand.Continuation.Continue(moveBegin,eventTime,deltaPosition*sensitivity))
            }

            override fun dragEnd(flingVelocity:Xy,eventTime:Long)
            {
                strategy.doCursorCommand(CursorCommand.Continuation.Finish(moveBegin,eventTime))
            }
        }
    }

    // Each axis is scaled on its own, e.g. rotateSensitivity 0.5 and zoomSensitivity 2 turn a
    // delta of (10, 3) into (5, 6).
    class Pinch(val zoomSensitivity:Float,val rotateSensitivity:Float,val strategy:Strategy):TouchHandler.DragAction
    {
        override fun dragStart(firstPosition:Xy,eventTime:Long):TouchHandler.DragAction.DragContinuation
        {
            return DragContinuation(CursorCommand.Begin.Pinch(eventTime).also {strategy.doCursorCommand(it)});
        }

        // Keeps this stroke's Begin.Pinch so every Continue and the Finish refer to it.
        private inner class DragContinuation(val pinchBegin:CursorCommand.Begin.Pinch):TouchHandler.DragAction.DragContinuation
        {
            override fun dragContinue(currentPosition:Xy,deltaPosition:Xy,eventTime:Long)
            {
                // x carries rotation, y carries zoom
                strategy.doCursorCommand(
                    CursorCommand.Continuation.Continue(
                        pinchBegin,
                        eventTime,
                        Xy(deltaPosition.x*rotateSensitivity,deltaPosition.y*zoomSensitivity)))
            }

            // As with the other drags, the fling velocity is not passed on.
            override fun dragEnd(flingVelocity:Xy,eventTime:Long)
            {
                strategy.doCursorCommand(CursorCommand.Continuation.Finish(pinchBegin,eventTime))
            }
        }
    }

    // Ignores the view and the touch position; it only asks the strategy to minimize.
    class MinimizeTrackpad(val strategy:Strategy):TouchHandler.OneShotAction
    {
        override fun doAction(v:View)
        {
            strategy.minimizeTrackpad()
        }
    }

    // Makes a zero-length interactive stroke, using the same Begin type as Gesture, so the
    // strategy handles it as an interactive move that never moves.
    class Click(val strategy:Strategy):TouchHandler.OneShotAction
    {
        override fun doAction(v:View)
        {
            // The Begin gets time 0 because doAction receives no event time.
            val moveBegin = CursorCommand.Begin.MoveInteractive(0)
            strategy.doCursorCommand(moveBegin)
            // The same Begin instance is reused so the Finish pairs with the Begin just sent.
            strategy.doCursorCommand(CursorCommand.Continuation.Finish(moveBegin,0))
        }
    }

    // Like Click, but the gap between Begin and Finish is stretched past the long press timeout.
    class LongClick(val strategy:Strategy):TouchHandler.OneShotAction
    {
        override fun doAction(v:View)
        {
            // The Begin is at time 0, so the Finish time is the whole gap, e.g. a 500 ms timeout
            // gives a Finish at 750.
            val moveBegin = CursorCommand.Begin.MoveInteractive(0)
            strategy.doCursorCommand(moveBegin)
            // finish after the long press timeout so that it registers as a long click
            strategy.doCursorCommand(
                CursorCommand.Continuation.Finish(
                    moveBegin,
                    (ViewConfiguration.getLongPressTimeout()+250).toLong()))
        }
    }
}
