package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.layout.GestureDispatching

/**
 * hands the commands of the maximized trackpad's gestures to [trackpad].
 */
class GestureDispatchingStrategy(private val trackpad:Trackpad):GestureDispatching.Strategy
{
    override fun doCursorCommand(cursorCommand:GestureDispatching.CursorCommand) = trackpad.doCursorCommand(cursorCommand)

    override fun minimizeTrackpad()
    {
        trackpad.currentState.value = {Opt.of(trackpad.Minimized())}
    }
}
