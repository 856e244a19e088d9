/*
 * Decides whether the trackpad should be shown and, when that answer changes, stores either a
 * factory that builds the trackpad with its helpers or the empty factory. Each call refreshes the
 * bound state unless that prop fired it, then reads stored preferences, the tutorial activity
 * count and the screen orientation, and folds them into one yes/no. The answer is compared with
 * the value cached on Created, so repeated calls with the same answer do nothing. The factory
 * subscribes to the gesture balance and gesture config persisters and returns those closeables in
 * the BoundAndEnabled bundle, along with one that saves the trackpad position on close.
 */
package com.github.aldano.touchpad.app.android.service

import android.graphics.Color
import android.widget.Toast
import com.github.aldano.androidlib.core.HvOrientation
import com.github.aldano.androidlib.core.Orientation
import com.github.aldano.androidlib.core.RealScreenSize
import com.github.aldano.androidlib.core.getColorCompat
import com.github.aldano.androidlib.core.screenOrientation
import com.github.aldano.androidlib.core.getStringCompat
import com.github.aldano.androidlib.core.windowManager
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.DataProp
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.value
import com.github.aldano.lib.prop.withContext
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.activity.ChecklistTutorialActivity
import com.github.aldano.touchpad.app.android.layout.MaximizedTrackpadLayout.Strategy.PromptText
import com.github.aldano.touchpad.app.android.persist.CursorConfigPersister
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister.Model
import com.github.aldano.touchpad.app.android.persist.GestureCounterPersister
import com.github.aldano.touchpad.app.android.persist.HideInLandscapeModePersister
import com.github.aldano.touchpad.app.android.persist.ReplayPaintConfigPersister
import com.github.aldano.touchpad.app.android.persist.ServiceEnabledPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureSensitivitiesPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureTimeoutsPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadPositionPersister
import com.github.aldano.touchpad.app.android.persist.TutorialCompletedPersister
import java.io.Closeable

/**
 * Called with the prop that changed, or null; all state it reads or writes lives on the given
 * Created.
 */
internal class BoundAndEnabledListener(
    private val created:AppService.Created
):(ReadOnlyProp<*,*>?)->Unit
{
    override fun invoke(prop:ReadOnlyProp<*,*>?)
    {
        // refresh `bound` unless this call was triggered by `bound` itself.
        if (prop != created.appService.bound)
        {
            // Skipped when bound itself fired, since bound then already holds the fresh value.
            created.appService.updateIsBound()
        }

        // With no bound value there is nothing to decide, so shouldBeEnabled and boundAndEnabled
        // stay as they were.
        val bound = created.appService.bound.value().opt ?: return

        // get preferences for trackpad display rule
        val serviceEnabled = ServiceEnabledPersister[created.appService]
        val isTutorialCompleted = TutorialCompletedPersister[created.appService]
        // resumedCount counts resumed tutorial activities, so any value above zero counts as
        // running.
        val isTutorialActivityRunning = ChecklistTutorialActivity.resumedCount.value > 0
        val isTrackpadHiddenInLandscapeMode = HideInLandscapeModePersister[created.appService]
        // Landscape is taken from the horizontal or vertical axis of the latest screen
        // configuration's new orientation.
        val isScreenInLandscapeMode = bound
            .screenConfiguration
            .value
            .newOrientation
            .hvOrientation == HvOrientation.HORIZONTAL

        // update trackpad visibility based on the trackpad display rule.
        val shouldBeEnabled =
            when
            {
                // Order matters: hide-in-landscape beats everything, then a disabled service, then
                // the tutorial checks; e.g. service enabled and tutorial completed, but landscape
                // with hiding on, gives false.
                isTrackpadHiddenInLandscapeMode && isScreenInLandscapeMode -> false
                !serviceEnabled -> false
                isTutorialCompleted || isTutorialActivityRunning -> true
                else -> false
            }

        // act on the data change
        if (shouldBeEnabled != created.shouldBeEnabled) Unit
        else return
        // Cached before anything is built, so the next call with the same answer returns early.
        created.shouldBeEnabled = shouldBeEnabled
        // Shown only when the trackpad turns off while the tutorial is not completed, e.g. when
        // the tutorial activity stops being resumed before completion.
        if (!shouldBeEnabled && !isTutorialCompleted)
        {
            Toast.makeText(
                created.appService,
                R.string.trackpad__finish_tutorial_to_use_elsewhere,
                Toast.LENGTH_LONG)
                .show()
        }
        // A function is stored, not its result; the disabled case stores NoBoundAndEnabled, which
        // yields none.
        created.boundAndEnabled.value = when
        {
            // the trackpad components are only built once this factory is invoked
            shouldBeEnabled -> fun():Opt<AppService.BoundAndEnabled> {
                val appService = created.appService
                val screenTouchedDetector = ScreenTouchedDetector(appService)
                val cursorTracer = Tracer(appService)
                val trackpadTracer = Tracer(appService)
                val cursorStateListener = CursorStateListener()
                // Starts black; updateGestureCounts replaces it from the stored gesture balance.
                val trackpadBackgroundTint = DataProp(Color.BLACK)
                val trackpadLayoutStrategy = MaximizedTrackpadStrategy(appService, cursorStateListener)

                // Rereads both persisted values on every call, whichever prop fired, and sets the
                // prompt text and the minimized background tint from them.
                fun updateGestureCounts(prop:ReadOnlyProp<*,*>?)
                {
                    val gestureBalance = GestureBalancePersister[appService]
                    val gestureCounter = GestureCounterPersister[appService]
                    trackpadLayoutStrategy.promptMessageText.value = when (gestureBalance)
                    {
                        is Model.Infinite -> PromptText.Default
                        is Model.Finite ->
                        {
                            // The low-balance warning takes precedence over the rating prompt:
                            // balance 50 warns even if the counter is in the rating range, while
                            // balance 500 with the counter in range asks for a rating.
                            if (gestureBalance.gestureBalance <= 100)
                            {
                                PromptText.Warning(
                                    appService.getStringCompat(
                                        R.string.trackpad__gestures_running_low,
                                        gestureBalance.gestureBalance,
                                    ))
                            }
                            else if (gestureCounter in GestureCounterPersister.ASK_FOR_APP_RATING_RANGE)
                            {
                                PromptText.Info(
                                    appService.getStringCompat(
                                        R.string.trackpad__please_rate_app))
                            }
                            else
                            {
                                PromptText.Default
                            }
                        }
                    }
                    trackpadBackgroundTint.value = when (gestureBalance)
                    {
                        is Model.Infinite -> Color.BLACK
                        is Model.Finite ->
                        {
                            when
                            {
                                // Zero is tested before the 100 threshold, so 0 gets the depleted
                                // color, 1 to 100 (and anything below 0) the running-low color,
                                // and above 100 black.
                                gestureBalance.gestureBalance == 0 -> appService.getColorCompat(R.color.gestures_depleted)
                                gestureBalance.gestureBalance <= 100 -> appService.getColorCompat(R.color.gestures_running_low)
                                else -> Color.BLACK
                            }
                        }
                    }
                }
                // Only the gesture balance persister is watched, so a counter change alone does
                // not refresh the prompt.
                val gestureCounterCloseable = listOf(GestureBalancePersister).listen(::updateGestureCounts)
                val cursor = Cursor(
                    appService,
                    cursorTracer,
                    cursorStateListener,
                    CursorConfigPersister.withContext {appService})

                val touchGuard = TouchGuard(appService)
                val trackpadPosition = TrackpadPositionPersister.get(appService)
                val trackpadConfigProvider = CurrentTrackpadConfigs(appService)
                // Starts from a snapshot of the current configs; later changes reach the prop
                // through updateTrackpadConfig.
                val trackpadConfigProp = DataProp(trackpadConfigProvider.invoke())

                val updateTrackpadConfig = TrackpadConfigPropUpdater(trackpadConfigProp,trackpadConfigProvider)
                // A change to any of the bindings, sensitivities or timeouts reruns the updater.
                val trackpadConfigCloseable = listOf(
                    TrackpadGestureBindingsPersister,
                    TrackpadGestureSensitivitiesPersister,
                    TrackpadGestureTimeoutsPersister).listen(updateTrackpadConfig)

                // The stored position is in regular portrait and is mapped to the current display
                // orientation with a 1 by 1 size, matching the scalar portrait position saved on
                // close.
                val trackpad = Trackpad(
                    appService,
                    trackpadConfig = trackpadConfigProp,
                    initialTrackpadPosition = appService.transformCoordinate(
                        Orientation.REGULAR_PORTRAIT,
                        appService.windowManager.defaultDisplay.screenOrientation,
                        trackpadPosition.position,
                        RealScreenSize(1,1)),
                    initialMinimizedTrackpadMode = trackpadPosition.mode,
                    cursorController = cursor,
                    touchGuards = setOf(touchGuard),
                    screenTouchedDetector = screenTouchedDetector,
                    tracer = trackpadTracer,
                    listener = cursorStateListener,
                    maximizedTrackpadLayoutStrategy = trackpadLayoutStrategy,
                    replayPaintConfig = ReplayPaintConfigPersister.withContext {appService},
                    minimizedTrackpadBackgroundTint = trackpadBackgroundTint)
                // Closing this writes the trackpad's current portrait position and mode, so the
                // next build starts where this one left off.
                val trackpadPositionSaver = object:Closeable
                {
                    override fun close()
                    {
                        TrackpadPositionPersister[appService] = TrackpadPositionPersister.Model(
                            position = trackpad.scalarPortraitPosition,
                            mode = trackpad.mode)
                    }
                }
                // Everything built here, including both listener closeables and the position
                // saver, is returned in one bundle.
                return Opt.some(AppService.BoundAndEnabled(
                    gestureCounterCloseable,
                    cursor,
                    screenTouchedDetector,
                    touchGuard,
                    trackpadTracer,
                    cursorTracer,
                    trackpadConfigCloseable,
                    trackpad,
                    trackpadPositionSaver))
            }
            else -> NoBoundAndEnabled
        }
    }
}
