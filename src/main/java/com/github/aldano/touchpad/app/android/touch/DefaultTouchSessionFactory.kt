package com.github.aldano.touchpad.app.android.touch

import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewConfiguration

import com.github.aldano.lib.optional.Opt
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureTimeoutsPersister
import com.github.aldano.touchpad.app.android.touch.AbstractTouchListener.Action
import com.github.aldano.touchpad.app.android.util.Xy

class DefaultTouchSessionFactory(
    val actions:TouchHandler.Actions,
    val timeoutsConfig:TrackpadGestureTimeoutsPersister.Model,
    val feedbackListener:FeedbackListener = VIBRATE_FEEDBACK_LISTENER)
{
    interface FeedbackListener
    {
        fun onClicked(v:View)
        fun onLongClickThresholdReached(v:View)
        fun onLongClickPointerReleasedAndActionIsDispatched(v:View)
    }

    companion object
    {
        val VIBRATE_FEEDBACK_LISTENER = object:FeedbackListener
        {
            override fun onClicked(v:View)
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }

            override fun onLongClickThresholdReached(v:View)
            {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }

            override fun onLongClickPointerReleasedAndActionIsDispatched(v:View)
            {
            }
        }
    }

    fun newSession() = Session()

    /**
     * One touch session: a tap, double tap, long tap or one of the three drags. A move past the
     * touch slop is a drag; a tap waits the double-tap timeout for a second touch down.
     */
    inner class Session
    {
        private val handler = Handler(Looper.getMainLooper())
        private var isEnded = false
        private var downCount = 0
        private var isLongClick = false
        private lateinit var down:AbstractTouchListener.Event
        private lateinit var latest:AbstractTouchListener.Event
        // Null until the touch is a drag; an empty Opt when that drag has no action.
        private var drag:Opt<TouchHandler.DragAction.DragContinuation>? = null
        private var flingVelocity = Xy(0f,0f)

        /**
         * Takes no event and returns false once the session has ended.
         */
        fun onTouch(v:View,event:AbstractTouchListener.Event):Boolean
        {
            if (isEnded)
            {
                return false
            }
            when (event.action)
            {
                Action.DOWN ->
                {
                    handler.removeCallbacksAndMessages(null)
                    downCount++
                    down = event
                    latest = event
                    // Only a first touch down can become a long tap, and only if one has an action.
                    if (downCount == 1 && (actions.onLongClick.opt != null || actions.onPinch.opt != null))
                    {
                        handler.postDelayed({
                            isLongClick = true
                            feedbackListener.onLongClickThresholdReached(v)
                        },timeoutsConfig.longPressTimeout)
                    }
                }
                Action.MOVE ->
                {
                    val touchSlop = ViewConfiguration.get(v.context).scaledTouchSlop
                    if (drag == null && (event.position-down.position).squaredDistance > touchSlop*touchSlop)
                    {
                        handler.removeCallbacksAndMessages(null)
                        // The drag starts where and when the finger went down, so the first delta
                        // holds the way to the slop.
                        val action = when
                        {
                            downCount == 2 -> actions.onFling
                            isLongClick -> actions.onPinch
                            else -> actions.onDrag
                        }
                        drag = Opt.of(action.opt?.dragStart(down.position,down.eventTime))
                    }
                    drag?.let {
                        val delta = event.position-latest.position
                        it.opt?.dragContinue(event.position,delta,event.eventTime)
                        // pixels per millisecond of the latest move
                        flingVelocity = delta*(1f/(event.eventTime-latest.eventTime).coerceAtLeast(1))
                        latest = event
                    }
                }
                Action.UP ->
                {
                    handler.removeCallbacksAndMessages(null)
                    val drag = drag
                    when
                    {
                        drag != null ->
                        {
                            isEnded = true
                            drag.opt?.dragEnd(flingVelocity,event.eventTime)
                        }
                        isLongClick ->
                        {
                            isEnded = true
                            actions.onLongClick.opt?.doAction(v)
                            feedbackListener.onLongClickPointerReleasedAndActionIsDispatched(v)
                        }
                        downCount == 2 -> click(v,actions.onDoubleClick)
                        // With nothing bound to a second tap, a tap does not wait for one.
                        actions.onDoubleClick.opt == null && actions.onFling.opt == null -> click(v,actions.onClick)
                        else -> handler.postDelayed({click(v,actions.onClick)},timeoutsConfig.doubleTapTimeout)
                    }
                }
                Action.CANCEL ->
                {
                    handler.removeCallbacksAndMessages(null)
                    isEnded = true
                    drag?.opt?.dragEnd(Xy(0f,0f),event.eventTime)
                }
            }
            return true
        }

        private fun click(v:View,action:Opt<TouchHandler.OneShotAction>)
        {
            isEnded = true
            action.opt?.let {
                it.doAction(v)
                feedbackListener.onClicked(v)
            }
        }
    }
}
