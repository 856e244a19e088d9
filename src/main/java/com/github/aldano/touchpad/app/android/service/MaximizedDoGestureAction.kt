/*
 * Each invocation builds a GestureDispatcher for the maximized trackpad. It passes the given
 * stroke suppliers and touch-down callbacks, and it takes the service, worker handler and tracer
 * updater from the trackpad.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.touchpad.app.android.gesture.GestureDispatcher
import com.github.aldano.touchpad.app.android.util.Xy

internal class MaximizedDoGestureAction(
    private val maximized:Trackpad.Maximized,
    private val strokeSuppliers:List<TrackpadGestureStrokeSupplier<*>>,
    private val onPreTouchDown:(List<Xy>)->Unit,
    private val onPostTouchDown:()->Unit)
    :()->Unit
{
    override fun invoke()
    {
        with(maximized.trackpad)
        {
            // The dispatcher is not stored, so every invocation creates a new instance.
            GestureDispatcher(
                appService = appService,
                gestureStrokeSuppliers = strokeSuppliers,
                workerHandler = workerHandler,
                onPreTouchDown = onPreTouchDown,
                onPostTouchDown = onPostTouchDown,
                strokeListener = tracerUpdater)
        }
    }
}
