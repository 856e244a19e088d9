package com.github.aldano.touchpad.app.android.touch

import android.view.View

import com.github.aldano.lib.optional.Opt
import com.github.aldano.touchpad.app.android.util.Xy

/**
 * Turns one pointer's events into the gestures of Actions. Each touch session, from a first touch
 * down until its gesture is done, is run by a session of sessionFactory, so a new factory only
 * takes over with the next session.
 */
class TouchHandler(var sessionFactory:DefaultTouchSessionFactory):AbstractTouchListener.Listener
{
    /**
     * The actions of the six gestures, in this order: tap, double tap, long tap, drag, double-tap
     * drag (onFling) and long-tap drag (onPinch). An empty Opt leaves its gesture without action.
     */
    class Actions(
        val onClick:Opt<OneShotAction>,
        val onDoubleClick:Opt<OneShotAction>,
        val onLongClick:Opt<OneShotAction>,
        val onDrag:Opt<DragAction>,
        val onFling:Opt<DragAction>,
        val onPinch:Opt<DragAction>)

    interface OneShotAction
    {
        fun doAction(v:View)

        class OnClickListenerAdapter(private val listener:View.OnClickListener):OneShotAction
        {
            override fun doAction(v:View)
            {
                listener.onClick(v)
            }
        }

        class LambdaAdapter(private val action:()->Unit):OneShotAction
        {
            override fun doAction(v:View)
            {
                action()
            }
        }
    }

    interface DragAction
    {
        fun dragStart(firstPosition:Xy,eventTime:Long):DragContinuation

        interface DragContinuation
        {
            fun dragContinue(currentPosition:Xy,deltaPosition:Xy,eventTime:Long)
            fun dragEnd(flingVelocity:Xy,eventTime:Long)
        }
    }

    private var session:DefaultTouchSessionFactory.Session? = null

    override fun onTouch(v:View,event:AbstractTouchListener.Event)
    {
        // An ended session takes no more events; a touch down then starts the next session.
        if (session?.onTouch(v,event) != true && event.action == AbstractTouchListener.Action.DOWN)
        {
            session = sessionFactory.newSession().apply {onTouch(v,event)}
        }
    }
}
