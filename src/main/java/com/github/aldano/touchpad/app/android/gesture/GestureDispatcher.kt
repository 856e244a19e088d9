package com.github.aldano.touchpad.app.android.gesture

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.os.Handler

import com.github.aldano.touchpad.app.android.service.TrackpadGestureStrokeSupplier
import com.github.aldano.touchpad.app.android.util.Xy

/**
 * Replays a recorded gesture, one stroke supplier per finger, with dispatchGesture: the next
 * segment of every finger at a time, until no finger has one left or the gesture is cancelled.
 * It starts on construction.
 */
class GestureDispatcher(
    private val appService:AccessibilityService,
    private val gestureStrokeSuppliers:List<TrackpadGestureStrokeSupplier<*>>,
    private val workerHandler:Handler,
    private val onPreTouchDown:(List<Xy>)->Unit,
    private val onPostTouchDown:()->Unit,
    private val strokeListener:StrokeListener)
{
    interface StrokeListener
    {
        /**
         * A stroke touches down; the returned listener hears of its continuations and its end.
         */
        fun onStart(strokeDescription:GestureDescription.StrokeDescription):SessionListener

        interface SessionListener
        {
            fun onContinue(strokeDescription:GestureDescription.StrokeDescription)
            fun onEnd(wasCancelled:Boolean)
        }
    }

    // The listener of each finger's stroke while it is down.
    private val sessions = MutableList<StrokeListener.SessionListener?>(gestureStrokeSuppliers.size) {null}

    private var isFirstDispatch = true

    init
    {
        dispatchNext()
    }

    private fun dispatchNext()
    {
        val strokes = gestureStrokeSuppliers.withIndex().mapNotNull {(i,supplier) -> supplier.next()?.let {(start,stroke) -> Triple(i,start,stroke)}}
        if (strokes.isEmpty())
        {
            return
        }
        val isFirstDispatch = isFirstDispatch
        this.isFirstDispatch = false
        if (isFirstDispatch)
        {
            onPreTouchDown(strokes.map {(_,start,_) -> start})
        }
        strokes.forEach {(i,_,stroke) ->
            sessions[i] = sessions[i]?.apply {onContinue(stroke)} ?: strokeListener.onStart(stroke)
        }
        val gesture = GestureDescription.Builder().apply {strokes.forEach {(_,_,stroke) -> addStroke(stroke)}}.build()
        val callback = object:AccessibilityService.GestureResultCallback()
        {
            override fun onCompleted(gestureDescription:GestureDescription)
            {
                // The first segments have touched down by now.
                if (isFirstDispatch)
                {
                    onPostTouchDown()
                }
                strokes.filter {(_,_,stroke) -> !stroke.willContinue()}.forEach {(i,_,_) ->
                    sessions[i]?.onEnd(false)
                    sessions[i] = null
                }
                dispatchNext()
            }

            override fun onCancelled(gestureDescription:GestureDescription)
            {
                if (isFirstDispatch)
                {
                    onPostTouchDown()
                }
                sessions.forEach {it?.onEnd(true)}
                sessions.fill(null)
            }
        }
        if (!appService.dispatchGesture(gesture,callback,workerHandler))
        {
            callback.onCancelled(gesture)
        }
    }
}
