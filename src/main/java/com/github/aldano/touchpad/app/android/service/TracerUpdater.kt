/*
 * Tracks the strokes that the gesture dispatcher plays back. It draws each stroke on the tracer
 * overlay and works out whether a cancelled stroke was stopped by the user or by Android. Every
 * stroke gets a GestureSession with its own tracer id. The session is added to a shared set, and
 * any user touch on the screen empties that set. When a cancelled stroke ends, the check waits 200
 * ms. If the session is still in the set, no user touch explains the cancel, so the stroke is
 * logged and a warning prompt is shown.
 */
package com.github.aldano.touchpad.app.android.service

import android.accessibilityservice.GestureDescription

import com.github.aldano.androidlib.core.getStringCompat
import com.github.aldano.androidlib.core.postOnUiThread
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.FirebaseLogger
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.gesture.GestureDispatcher
import com.github.aldano.touchpad.app.android.layout.MaximizedTrackpadLayout
import com.github.aldano.touchpad.app.android.service.TracerLayoutDrawer.Configs
import com.github.aldano.touchpad.app.android.service.TracerLayoutDrawer.TracerData
import com.github.aldano.touchpad.app.android.util.Xy

class TracerUpdater(
    private val trackpad: Trackpad,
):GestureDispatcher.StrokeListener
{
    // Sessions start here, and a screen touch clears them all. On a cancelled end, a session still
    // present means the user did not cause the cancel.
    val ongoingGesturesNotCancelledByUser = mutableSetOf<GestureSession>()

    fun markOngoingGesturesAsCancelledByUser()
    {
        ongoingGesturesNotCancelledByUser.clear()
    }

    // Notifies the playback listener before the session is created, and creation immediately draws
    // the first stroke.
    override fun onStart(strokeDescription:GestureDescription.StrokeDescription):GestureDispatcher.StrokeListener.SessionListener
    {
        trackpad.listener.onGesturePlaybackStart(trackpad)
        return GestureSession(strokeDescription)
    }

    // Hands out ids 0, 1, 2 and onward across all sessions of this updater, so each session's
    // tracer points stay separate.
    private val tracerIdFactory = generateSequence(0) {it+1}.map {Trackpad.TracerId(it)}.iterator()
    inner class GestureSession(strokeDescription:GestureDescription.StrokeDescription):GestureDispatcher.StrokeListener.SessionListener
    {
        // Declared before init, because initializers run in order and onContinue in init needs the
        // id. callbackCount and screenTouchedListener are still unset at that point, so onContinue
        // must not use them.
        val tracerId = tracerIdFactory.next()
        init
        {
            onContinue(strokeDescription)
            ongoingGesturesNotCancelledByUser += this
        }

        var callbackCount = 0
        // The first callback is skipped because the post-increment compares 0. Each later callback
        // clears the whole set, marking every ongoing gesture as user-cancelled, not only this
        // one.
        val screenTouchedListener = trackpad.screenTouchedDetector.listen {
            if (callbackCount++ > 0)
            {
                markOngoingGesturesAsCancelledByUser()
            }
        }

        override fun onContinue(strokeDescription:GestureDescription.StrokeDescription)
        {
            val paint = trackpad.replayPaint.value.paint
            trackpad.tracer.update(Configs {
                // approximate returns triples of (fraction, x, y); each window of 3 keeps the last
                // two values as a point. Example: [0,10,20, 1,30,40] gives (10,20) and (30,40),
                // each tagged with this tracerId.
                strokeDescription.path
                    .approximate(0f)
                    .asSequence()
                    .windowed(size = 3, step = 3, partialWindows = false)
                    .map {Xy(it[it.lastIndex - 1], it[it.lastIndex])}
                    .map {TracerData.WayPoint(it,paint).let {tracerId to it}}
                    .toList()
            })
        }

        override fun onEnd(wasCancelled:Boolean)
        {
            trackpad.listener.onGesturePlaybackEnd(trackpad)
            // A Poison entry under this tracerId ends this stroke's trace.
            trackpad.tracer.update(Configs {
                listOf(
                    tracerId to TracerData.Poison())
            })
            if (wasCancelled)
            {
                // The check runs 200 ms later, so a screen touch reported in that time still
                // counts as the user cancelling.
                postOnUiThread(200) {

                    // stop listening for touches of the full-screen scrim
                    screenTouchedListener.close()

                    // trigger warning in case android stopped the gesture
                    if (this in ongoingGesturesNotCancelledByUser)
                    {
                        FirebaseLogger.logAndroidCancelledGesture(trackpad.appService)
                        trackpad
                            .decoratedMaximizedTrackpadLayoutStrategy
                            ._promptMessageText
                            .value = MaximizedTrackpadLayout.Strategy.PromptText.Warning(
                                trackpad.appService.getStringCompat(R.string.trackpad__android_stopped_trackpad))
                    }

                    // remove this gesture from the set of ongoing gestures because this gesture has ended
                    ongoingGesturesNotCancelledByUser -= this
                }
            }
            else
            {
                // A normal end needs no cancel check, so cleanup happens at once.
                screenTouchedListener.close()
                ongoingGesturesNotCancelledByUser -= this
            }
        }
    }
}
