/*
 * Swaps the trackpad's primary touch filter listener between two touch session factories,
 * following cursor controller events. The moving factory dispatches only Move. The stationary
 * factory takes its actions, timeouts and feedback from the trackpad config. Each config change
 * rebuilds both factories and reinstalls the kind that was active. Reaching the bottom y bound
 * while no gesture is running switches the trackpad to its minimized state.
 */
package com.github.aldano.touchpad.app.android.service

import android.view.View
import com.github.aldano.androidlib.core.postOnUiThread
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.layout.GestureDispatching
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureTimeoutsPersister
import com.github.aldano.touchpad.app.android.touch.DefaultTouchSessionFactory
import com.github.aldano.touchpad.app.android.touch.TouchHandler
import com.github.aldano.touchpad.app.android.util.Xy
import com.github.aldano.touchpad.app.android.util.XyBounds

internal class TrackpadCursorControllerListener(
    private val trackpad:Trackpad
) : Trackpad.CursorController.Listener {
    /**
     * Starts with all six action slots empty and is rebuilt by the config listener. It is
     * installed while the cursor moves.
     */
    private var movingTouchHandler:DefaultTouchSessionFactory =
        DefaultTouchSessionFactory(
            TouchHandler.Actions(Opt.of(), Opt.of(), Opt.of(), Opt.of(), Opt.of(), Opt.of()),
            TrackpadGestureTimeoutsPersister.systemDefaults
        )

    /**
     * Starts with empty actions and default timeouts, and is rebuilt from the config by the config
     * listener.
     */
    private var stationaryTouchHandler:DefaultTouchSessionFactory =
        DefaultTouchSessionFactory(
            TouchHandler.Actions(Opt.of(), Opt.of(), Opt.of(), Opt.of(), Opt.of(), Opt.of()),
            TrackpadGestureTimeoutsPersister.systemDefaults
        )

    /**
     * Adds cursor visual feedback on top of the default vibration for clicks and for reaching the
     * long-click threshold. Releasing after a long click only resets the feedback to Idle, with no
     * vibration.
     */
    private val feedbackListener:DefaultTouchSessionFactory.FeedbackListener = object:DefaultTouchSessionFactory.FeedbackListener {
        override fun onLongClickPointerReleasedAndActionIsDispatched(v:View) {
            trackpad.cursorController.doVisualFeedback(Trackpad.VisualFeedbackMode.Idle())
        }

        override fun onLongClickThresholdReached(v:View) {
            DefaultTouchSessionFactory.VIBRATE_FEEDBACK_LISTENER.onLongClickThresholdReached(v)
            trackpad.cursorController.doVisualFeedback(Trackpad.VisualFeedbackMode.LongClick())
        }

        override fun onClicked(v:View) {
            DefaultTouchSessionFactory.VIBRATE_FEEDBACK_LISTENER.onClicked(v)
            trackpad.cursorController.doVisualFeedback(Trackpad.VisualFeedbackMode.Click())
        }
    }

    init {
        trackpad.trackpadConfigRaii.listen(Unit) {
            // The active kind must be found before the fields are reassigned, because matching
            // compares against the old instances. The lambdas read the field only when called, so
            // the final assignment installs the rebuilt instance of the same kind. An unrecognized
            // listener falls back to stationary.
            val getTouchHandlerFactory =
                when (trackpad.trackpadPrimaryTouchFilter.listener) {
                    movingTouchHandler -> {
                        { movingTouchHandler }
                    }
                    stationaryTouchHandler -> {
                        { stationaryTouchHandler }
                    }
                    else -> {
                        { stationaryTouchHandler }
                    }
                }
            // Only the fourth action slot is filled, with Move at the configured move sensitivity.
            movingTouchHandler =
                DefaultTouchSessionFactory(
                    TouchHandler.Actions(
                        Opt.of(),
                        Opt.of(),
                        Opt.of(),
                        Opt.of(GestureDispatching.Move(trackpad.trackpadConfigRaii.value.sensitivities.moveSensitivity, trackpad.gestureDispatchingStrategy)),
                        Opt.of(),
                        Opt.of()
                    ),
                    TrackpadGestureTimeoutsPersister.systemDefaults
                )
            // Unlike the moving factory, this one takes its timeouts from the config and reports
            // through feedbackListener.
            stationaryTouchHandler =
                DefaultTouchSessionFactory(
                    with(GestureDispatching) {trackpad.trackpadConfigRaii.value.toTouchHandlerActions(trackpad.gestureDispatchingStrategy)},
                    trackpad.trackpadConfigRaii.value.timeouts,
                    feedbackListener
                )
            trackpad.trackpadPrimaryTouchFilter.listener = getTouchHandlerFactory()
        }
        // The stationary factory is installed from the start.
        onStationary()
    }

    override fun onDoCursorCommand(cursorCommand:GestureDispatching.CursorCommand) {
        super.onDoCursorCommand(cursorCommand)
    }

    override fun onMoveStart() {
        trackpad.trackpadPrimaryTouchFilter.listener = movingTouchHandler
    }

    override fun onStationary() {
        trackpad.trackpadPrimaryTouchFilter.listener = stationaryTouchHandler
    }

    override fun onCentralCursorXyChanged(newXy:Xy, bounds:XyBounds) {
        // Uses exact equality against the bound. For example, with the y bound ending at 1000, y
        // 1000.0 minimizes and 999.9 does not. The state change is posted to the UI thread.
        if (newXy.y == bounds.yBounds.endInclusive.toFloat() && !trackpad.cursorController.isGesturing()) {
            postOnUiThread {
                trackpad.currentState.value = {Opt.of(trackpad.Minimized())}
            }
        }
    }
}
