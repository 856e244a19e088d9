package com.github.aldano.touchpad.app.android.touch

import android.view.MotionEvent
import android.view.View

import com.github.aldano.touchpad.app.android.util.Xy

/**
 * The View.OnTouchListener given to the views: it splits every MotionEvent into one Event per
 * pointer it concerns, positioned on the screen, and hands them to listener.
 */
class AbstractTouchListener(private val listener:Listener):View.OnTouchListener
{
    interface Listener
    {
        fun onTouch(v:View,event:Event)
    }

    enum class Action
    {
        DOWN,
        MOVE,
        UP,
        CANCEL,
    }

    data class Event(
        val action:Action,
        val pointerId:Int,
        val position:Xy,
        val eventTime:Long)

    override fun onTouch(v:View,event:MotionEvent):Boolean
    {
        val action = when (event.actionMasked)
        {
            MotionEvent.ACTION_DOWN,MotionEvent.ACTION_POINTER_DOWN -> Action.DOWN
            MotionEvent.ACTION_MOVE -> Action.MOVE
            MotionEvent.ACTION_UP,MotionEvent.ACTION_POINTER_UP -> Action.UP
            MotionEvent.ACTION_CANCEL -> Action.CANCEL
            else -> return false
        }
        // A move or a cancel concerns every pointer, a down or an up only the pointer at actionIndex.
        val pointerIndices = when (action)
        {
            Action.MOVE,Action.CANCEL -> 0 until event.pointerCount
            Action.DOWN,Action.UP -> event.actionIndex..event.actionIndex
        }
        for (i in pointerIndices)
        {
            // Screen positions, so they stay put while the view's window moves; the view's offset
            // on the screen is the same for every pointer.
            listener.onTouch(v,Event(
                action,
                event.getPointerId(i),
                Xy(event.getX(i)+event.rawX-event.x,event.getY(i)+event.rawY-event.y),
                event.eventTime))
        }
        return true
    }
}
