package com.github.aldano.touchpad.app.android.service

import com.github.aldano.androidlib.core.windowManager
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.util.Xy
import java.io.Closeable

internal class MaximizedPreTouchDownAction(
    private val maximized:Trackpad.Maximized)
    :(List<Xy>)->Unit
{
    override fun invoke(touchDownPoints:List<Xy>)
    {
        with(maximized)
        {
            // Does nothing when the session is no longer active, so no guard is activated and the
            // background view is left unchanged.
            activeSession.doIfActive()
            {
                // pass the touchdown screen points to the touch guards and keep a closeable that closes all of the
                // activated touch guards
                val touchGuards = trackpad.touchGuards
                    .map {it.activate(touchDownPoints)}
                // Closing this value later closes every guard activated here.
                touchGuardListeners.value = {Opt.of(Closeable {touchGuards.forEach {it.close()}})}

                // add or update the background view using the untouchable trackpad background layout params
                with(trackpad) {appService.windowManager.addOrUpdateViewLayout(backgroundView, layoutParams.untouchableTrackpadBackgroundLayoutParams)}
            }
        }
    }
}
