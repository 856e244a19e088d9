/*
 * Adapts the minimized trackpad bubble's callbacks to the Trackpad: maximize, cursor jumps and
 * cursor commands are passed straight through, while drags move the bubble itself. Each drag move
 * shifts trackpadPosition by that move's velocity and records the velocity. When the drag ends,
 * the recorded velocities are averaged into a fling, and the fling's callback keeps adding offsets
 * to the same position. A new drag stops any running fling first, so a fling and a drag never move
 * the bubble at the same time.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.value
import com.github.aldano.lib.prop.withContext
import com.github.aldano.touchpad.app.android.layout.GestureDispatching
import com.github.aldano.touchpad.app.android.layout.MinimizedTrackpadLayout
import com.github.aldano.touchpad.app.android.persist.TrackpadMinimizedSizePersister
import com.github.aldano.touchpad.app.android.util.FlingComputer
import com.github.aldano.touchpad.app.android.util.MovingWindowBuffer
import com.github.aldano.touchpad.app.android.util.Xy
import kotlin.math.atan2
import kotlin.math.sqrt

class MinimizedViewStrategy(
    private val trackpad: Trackpad,
    private val minimizedTrackpadBackgroundTint: ReadOnlyProp<Unit,Int>,
):MinimizedTrackpadLayout.Strategy
{
    // Velocities recorded during the current drag, window size 5; dragTrackpadEnd drains and
    // averages them.
    private val latestDragVelocityMeasurements = MovingWindowBuffer<Xy>(5)
    // Each fling step is added to the bubble position, the same way a drag step is, so the fling
    // continues the drag's motion.
    private val flingComputer = FlingComputer(
        drag = 5f,
        callback = {trackpad.trackpadPosition.position += it})

    // A getter, so the persisted size is looked up through the app service on every read.
    override val diameter:ReadOnlyProp<Unit,Int> get() = TrackpadMinimizedSizePersister.withContext {trackpad.appService}
    override val backgroundTintColor = minimizedTrackpadBackgroundTint
    // Read from the live config on each access, so a change to move sensitivity applies without
    // rebuilding the strategy.
    override val dragToMoveCursorSensitivity get() = trackpad.trackpadConfigRaii.value.sensitivities.moveSensitivity

    override fun maximizeTrackpad()
    {
        trackpad.maximize()
    }

    override fun setMouseLocationToPosition(position: Xy?)
    {
        trackpad.cursorController.jumpToPosition(position)
    }

    override fun dragTrackpad(
        actionDown: Xy,
        actionMove: Xy,
        immediateVelocity: Xy)
    {
        // Stops a fling left over from the previous drag so it doesn't fight the finger.
        flingComputer.endFling()
        // The per-move velocity is used directly as the displacement; actionDown and actionMove
        // are not used here.
        trackpad.trackpadPosition.position += immediateVelocity
        latestDragVelocityMeasurements.add(immediateVelocity)
    }

    override fun dragTrackpadEnd()
    {
        // compute current velocity & start flinging
        val velocity = latestDragVelocityMeasurements
            .consume()
            .let {
                // coerceAtLeast(1) avoids dividing by zero: with no samples the sum is (0,0),
                // giving magnitude 0. Example: samples (3,0) and (5,0) average to (4,0), so
                // magnitude 4 and direction atan2(0,4) = 0 radians.
                val count = it.size.coerceAtLeast(1).toFloat()
                val sum = it.fold(Xy(0f,0f)) {acc,xy -> acc+xy}
                val dragVelocity = Xy(sum.x/count,sum.y/count)
                FlingComputer.Velocity(
                    magnitude = dragVelocity.squaredDistance.let(::sqrt),
                    direction = atan2(dragVelocity.y,dragVelocity.x))
            }
        flingComputer.startFling(velocity)
    }

    override fun doCursorCommand(cursorCommand:GestureDispatching.CursorCommand)
    {
        trackpad.doCursorCommand(cursorCommand)
    }
}
