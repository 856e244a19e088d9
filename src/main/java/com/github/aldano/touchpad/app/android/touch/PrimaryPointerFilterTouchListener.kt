package com.github.aldano.touchpad.app.android.touch

import android.view.View

/**
 * Hands only the primary pointer's events to touchHandler: the pointer that went down while no
 * primary pointer was down. listener is the factory of the touch handler's sessions.
 */
class PrimaryPointerFilterTouchListener(private val touchHandler:TouchHandler):AbstractTouchListener.Listener
{
    var listener:DefaultTouchSessionFactory by touchHandler::sessionFactory

    private var primaryPointerId:Int? = null

    override fun onTouch(v:View,event:AbstractTouchListener.Event)
    {
        if (primaryPointerId == null && event.action == AbstractTouchListener.Action.DOWN)
        {
            primaryPointerId = event.pointerId
        }
        if (event.pointerId == primaryPointerId)
        {
            if (event.action == AbstractTouchListener.Action.UP || event.action == AbstractTouchListener.Action.CANCEL)
            {
                primaryPointerId = null
            }
            touchHandler.onTouch(v,event)
        }
    }
}
