/*
 * Shows one cursor, or a pair of pinch cursors, as accessibility overlay windows and moves them in
 * response to trackpad cursor commands. doCursorCommand notifies the shared controller listeners
 * and then passes the command to the current CursorLogic state held in cursorLogic. The states are
 * Hidden, Idle, Moving, Dragging and Pinching, and each one switches to the next by assigning a
 * factory lambda to cursorLogic. Each state's init shows the right overlays, starts or clears
 * tracer trails and tells cursorStateListener about the change. Moving, Dragging and Pinching all
 * share the solo cursor's position, and Moving hands an averaged velocity to Idle as a fling.
 * Dragging and Pinching return the paths they recorded as strokes on Finish. Config changes,
 * screen orientation changes and the session tracker keep the home position, the look and the
 * bounds up to date.
 */
package com.github.aldano.touchpad.app.android.service

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.DoLog
import com.github.aldano.androidlib.core.Orientation
import com.github.aldano.androidlib.core.forceExhaustiveWhen
import com.github.aldano.androidlib.core.screenOrientation
import com.github.aldano.androidlib.core.windowManager
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.DataProp
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.gesture.FlingRetainingGestureBuilder
import com.github.aldano.touchpad.app.android.gesture.GestureStrokeBuilder
import com.github.aldano.touchpad.app.android.gesture.IGestureBuilder
import com.github.aldano.touchpad.app.android.layout.CursorLayout
import com.github.aldano.touchpad.app.android.layout.GestureDispatching
import com.github.aldano.touchpad.app.android.layout.GestureDispatching.CursorCommand
import com.github.aldano.touchpad.app.android.util.BoundedXy
import com.github.aldano.touchpad.app.android.util.FlingComputer
import com.github.aldano.touchpad.app.android.util.MovingWindowBuffer
import com.github.aldano.touchpad.app.android.util.ResourceValue
import com.github.aldano.touchpad.app.android.util.SessionTracker
import com.github.aldano.touchpad.app.android.util.Xy
import com.github.aldano.touchpad.app.android.util.XyBounds

import java.io.Closeable
import java.io.Serializable

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.ClosedFloatingPointRange

/**
 * shows the cursor overlays and moves them in response to cursor commands.
 */
class Cursor(
    val appService:AppService,
    val tracer:Tracer,
    val cursorStateListener:Listener,
    val config: ReadOnlyProp<Unit, Config>
):Trackpad.CursorController,Closeable,DoLog
{
    /**
     * notified when the cursor changes state
     */
    interface Listener
    {
        // Each state's init calls exactly one of these: Hidden calls onHidden, Idle calls onIdle,
        // Moving calls onMoving, Dragging calls onDragging and Pinching calls onPinching.
        fun onIdle(cursor:Cursor)
        fun onMoving(cursor:Cursor)
        fun onDragging(cursor:Cursor)
        fun onPinching(cursor:Cursor)
        fun onHidden(cursor:Cursor)
    }

    /**
     * instances represent the state that a [Cursor] can be in.
     */
    internal interface CursorLogic:Closeable
    {
        fun showCursor()
        fun hideCursor()
        fun isGesturing():Boolean
        // Only Dragging and Pinching return a RecordedGesture, and only on Finish. The other paths
        // return None, unless they re-dispatch a mismatched command and pass on what that call
        // returns.
        fun doCursorCommand(cursorCommand:GestureDispatching.CursorCommand):Trackpad.CursorResult
    }

    // Entering Hidden hides every overlay, wipes all trails and sets the shared isShowing flag to
    // false. close sets the flag back to true, so isShowing is false only while this state is
    // current.
    internal inner class Hidden:CursorLogic
    {
        init
        {
            updateCursorVisibilities(emptySet())
            removeAllExistingTracers()
            cursorStateListener.onHidden(this@Cursor)
            isShowing.value = false
        }
        override fun close()
        {
            isShowing.value = true
        }
        override fun isGesturing() = false
        override fun showCursor()
        {
            // Shows the cursor as a still Idle with no fling. Its tracer id is null, so Idle wipes
            // the trails and starts with a fresh id.
            this@Cursor.cursorLogic.value = {Opt.of(Idle(0f,0f,null))}
        }
        override fun hideCursor()
        {
            // already invisible
        }
        // Every command is ignored while hidden, so nothing is moved or recorded.
        override fun doCursorCommand(cursorCommand:GestureDispatching.CursorCommand):Trackpad.CursorResult.None
        {
            return Trackpad.CursorResult.None()
        }
    }

    // flingDirection is an angle in radians, as produced by atan2 in Moving. tracerIdToAdopt lets
    // a fling continue the trail Moving drew.
    internal inner class Idle(
        flingMagnitude:Float,
        flingDirection:Float, // radians
        tracerIdToAdopt:TracerId?
    ):CursorLogic
    {
        init
        {
            updateCursorVisibilities(setOf(soloCursorLayoutInWindow))
            cursorStateListener.onIdle(this@Cursor)
        }

        /**
         * keep track of the tracer id so that it can be adopted by the
         * next [Moving] instance
         */
        private val tracerId = tracerIdToAdopt ?: run {
            // With no id to adopt, the old trails are wiped and a new id starts a fresh trail.
            // With an adopted id, Moving's trail keeps growing while the cursor flings.
            removeAllExistingTracers()
            tracerIdFactory.next()
        }

        override fun showCursor()
        {
            // already showing the cursor
        }

        override fun hideCursor()
        {
            this@Cursor.cursorLogic.value = {Opt.of(Hidden())}
        }

        // This is the solo cursor's shared position object, so moves made here carry over into
        // Moving and Dragging.
        private val position = soloCursorLayoutInWindow.position

        /**
         * continue flinging the cursor around the screen
         */
        private val flingComputer = FlingComputer(1f) {delta ->
            position.position += delta
            val xy = position.position
            val paint = movePaint
            tracer.update(TracerLayoutDrawer.Configs {listOf(tracerId to TracerLayoutDrawer.TracerData.WayPoint(xy,paint))})
            // the last step of a fling has no length: the cursor stands still
            if (delta.squaredDistance == 0f) listeners.forEach {it.onStationary()}
        }
            .apply {startFling(FlingComputer.Velocity(flingMagnitude,flingDirection))}

        // Ending the fling here stops it from moving the cursor after Idle has been replaced.
        override fun close()
        {
            flingComputer.endFling()
        }

        override fun isGesturing() = false

        override fun doCursorCommand(cursorCommand:GestureDispatching.CursorCommand):Trackpad.CursorResult
        {
            return when (cursorCommand)
            {
                is CursorCommand.Begin ->
                {
                    // The next state is built lazily as a factory. For Pinch, the shorter screen
                    // side is used both as the rotation units per revolution and as the top of the
                    // zoom range.
                    val nextStateFactory:() -> Opt<CursorLogic> = when (cursorCommand)
                    {
                        is CursorCommand.Begin.Move -> {{Opt.of(Moving(tracerId,cursorCommand))}}
                        is CursorCommand.Begin.MoveInteractive -> {{Opt.of(Dragging(cursorCommand))}}
                        is CursorCommand.Begin.Pinch ->
                        {
                            {
                                val screenBounds = getScreenBounds()
                                // Example: bounds 0..1080 by 0..1920 give screenSize 1080. The
                                // zoom range is then 0..1080, and a horizontal drag of 1080 px
                                // turns the pair through one full revolution.
                                val screenSize = minOf(
                                    screenBounds.xBounds.endInclusive-screenBounds.xBounds.start,
                                    screenBounds.yBounds.endInclusive-screenBounds.yBounds.start)
                                Opt.of(Pinching(cursorCommand,screenSize,0f..screenSize,1f))
                            }
                        }
                    }
                    // The fling stops before the switch so it cannot keep shifting the position
                    // that the new state starts from.
                    flingComputer.endFling()
                    this@Cursor.cursorLogic.value = nextStateFactory
                    Trackpad.CursorResult.None()
                }
                is CursorCommand.Continuation ->
                {
                    Crashlytics.logException(Throwable("we commonly somehow get here and i don't know how yet :/"))
                    // A continuation that arrives in Idle is first replayed as its own Begin,
                    // which switches state. The continuation then goes to whichever state that
                    // produced, and the second call's result is returned.
                    cursorLogic.value().opt!!.doCursorCommand(cursorCommand.start)
                    cursorLogic.value().opt!!.doCursorCommand(cursorCommand)
                }
            }
        }
    }

    // Moving shifts the solo cursor by each delta and extends the same trail. On Finish it hands
    // the averaged recent velocity to Idle as a fling.
    private inner class Moving(
        val tracerId:TracerId,
        val begin:CursorCommand.Begin.Move
    ):CursorLogic
    {
        private val position = soloCursorLayoutInWindow.position

        init
        {
            updateCursorVisibilities(setOf(soloCursorLayoutInWindow))
            val xy = position.position
            val paint = movePaint
            tracer.update(TracerLayoutDrawer.Configs {listOf(tracerId to TracerLayoutDrawer.TracerData.WayPoint(xy,paint))})
            cursorStateListener.onMoving(this@Cursor)
            // These are the controller listeners in the companion set, shared by every Cursor.
            listeners.forEach {it.onMoveStart()}
        }

        override fun showCursor()
        {
            // already showing cursor
        }
        override fun hideCursor()
        {
            this@Cursor.cursorLogic.value = {Opt.of(Hidden())}
        }
        override fun close()
        {
        }
        override fun isGesturing() = false

        override fun doCursorCommand(cursorCommand:GestureDispatching.CursorCommand):Trackpad.CursorResult
        {
            return when (cursorCommand)
            {
                is CursorCommand.Begin ->
                {
                    Crashlytics.logException(Throwable("we commonly somehow get here and i don't know how yet :/"))
                    // A new Begin during a move first finishes this move, which switches to Idle.
                    // The Begin is then forwarded to that new state.
                    cursorLogic.value().opt!!.doCursorCommand(CursorCommand.Continuation.Finish(begin,cursorCommand.eventTime))
                    cursorLogic.value().opt!!.doCursorCommand(cursorCommand)
                }
                is CursorCommand.Continuation ->
                {
                    val nextStateFactory:(() -> Opt<CursorLogic>)? = when (cursorCommand)
                    {
                        is CursorCommand.Continuation.Continue ->
                        {
                            // The delta is recorded before moving so that Finish can average the
                            // most recent deltas.
                            latestDragVelocityMeasurements.add(cursorCommand.deltaPosition)
                            position.position += cursorCommand.deltaPosition
                            val xy = position.position
                            val paint = movePaint
                            tracer.update(TracerLayoutDrawer.Configs {listOf(tracerId to TracerLayoutDrawer.TracerData.WayPoint(xy,paint))})
                            null
                        }
                        is CursorCommand.Continuation.Finish ->
                        {
                            // Example: deltas (3,4),(3,4),(6,8),(0,0),(3,4) sum to (15,20).
                            // Dividing by 5 gives a velocity of (3,4), a magnitude of 5 and a
                            // direction of atan2(4,3), about 0.927 rad.
                            val measurements = latestDragVelocityMeasurements.consume()
                            // coerceAtLeast(1) avoids dividing by zero when no Continue came; the
                            // velocity is then (0,0).
                            val divisor = measurements.size.coerceAtLeast(1).toFloat()
                            fun Iterable<Xy>.sum() = fold(Xy(0f,0f)) {acc,xy -> acc+xy}
                            val sum = measurements.sum()
                            val dragVelocity = Xy(sum.x/divisor,sum.y/divisor)
                            val flingMagnitude = sqrt(dragVelocity.squaredDistance)
                            val flingDirection = atan2(dragVelocity.y,dragVelocity.x)
                            val idleFactory:() -> Opt<CursorLogic> = {Opt.of(Idle(flingMagnitude,flingDirection,tracerId))}
                            idleFactory
                        }
                    }
                    // Continue yields null, so the state stays. Only Finish swaps to Idle, and it
                    // passes tracerId so the trail carries on through the fling.
                    nextStateFactory?.let {this@Cursor.cursorLogic.value = it}
                    Trackpad.CursorResult.None()
                }
            }
        }

        // This holds the last 5 deltas. It is declared last but is set up during construction,
        // before any command can arrive.
        private val latestDragVelocityMeasurements = MovingWindowBuffer<Xy>(5) // 5 sample moving average
    }

    // Pinching places two cursors symmetrically about the solo cursor's position, which it never
    // moves. A horizontal drag rotates the pair and a vertical drag changes their spacing, and
    // both paths are recorded as strokes.
    internal inner class Pinching(
        val begin:CursorCommand.Begin.Pinch,
        val rotationUnitsPerRevolution:Float,
        val zoomMinMaxRange:ClosedFloatingPointRange<Float>,
        val zoomSensitivity:Float
    ):CursorLogic
    {
        val cursor get() = this@Cursor

        /**
         * stroke builders of the two pinch cursors; replaced whenever the zoom wraps around
         */
        internal var activeStrokeBuilders:Pair<FlingRetainingGestureBuilder,FlingRetainingGestureBuilder>? = null

        init
        {
            updateCursorVisibilities(setOf(pinchCursorLayoutInWindow1, pinchCursorLayoutInWindow2))
            removeAllExistingTracers()
            cursorStateListener.onPinching(this@Cursor)
        }

        override fun showCursor()
        {
            // already showing the cursor
        }

        override fun hideCursor()
        {
            this@Cursor.cursorLogic.value = {Opt.of(Hidden())}
        }

        // These are vars because each zoom wrap starts new trails with new ids.
        private var tracerId1 = tracerIdFactory.next()
        private var tracerId2 = tracerIdFactory.next()
        internal val screenBounds = getScreenBounds()

        // Holds the stroke pairs that were active before each wrap, in order, so Finish can join
        // every segment.
        private val oldStrokeBuilders = mutableListOf<Pair<IGestureBuilder,IGestureBuilder>>()

        internal val centerPosition = soloCursorLayoutInWindow.position

        /**
         * x is the rotation in radians and y is the distance between the two pinch cursors
         */
        private val zoomRotate = object
        {
            // Starts at rotation 0 with the spacing at the middle of the range. Example: a range
            // of 0..1080 gives a spacing of 540.
            var position = Xy(0f,(zoomMinMaxRange.start+zoomMinMaxRange.endInclusive)/2)

            fun update(newPosition:Xy,eventTime:Long)
            {
                position = newPosition
                // The offset is half the spacing in the direction of the angle, so the cursors sit
                // on opposite sides of the center, a full spacing apart. Example: angle 0 and
                // spacing 540 give offsets of ±(270,0).
                val offset = Xy(cos(position.x)*position.y/2,sin(position.x)*position.y/2)
                val oldPosition1 = pinchCursorLayoutInWindow1.position.position
                val oldPosition2 = pinchCursorLayoutInWindow2.position.position
                pinchCursorLayoutInWindow1.position.position = centerPosition.position+offset
                pinchCursorLayoutInWindow2.position.position = centerPosition.position-offset
                val newPosition1 = pinchCursorLayoutInWindow1.position.position
                val newPosition2 = pinchCursorLayoutInWindow2.position.position
                val strokeBuilders = activeStrokeBuilders
                // The first update after construction or after a wrap starts new strokes at
                // absolute positions. Later updates append each cursor's movement since the last
                // update.
                if (strokeBuilders == null)
                {
                    activeStrokeBuilders = newStrokeBuilder(newPosition1,eventTime) to newStrokeBuilder(newPosition2,eventTime)
                }
                else
                {
                    strokeBuilders.first.addRelativeToLast(GestureStrokeBuilder.WayPoint(newPosition1-oldPosition1,eventTime))
                    strokeBuilders.second.addRelativeToLast(GestureStrokeBuilder.WayPoint(newPosition2-oldPosition2,eventTime))
                }
            }

            // The builder is given a predicate that checks whether a point lies inside the screen
            // bounds.
            private fun newStrokeBuilder(xy:Xy,eventTime:Long) =
                FlingRetainingGestureBuilder(GestureStrokeBuilder.WayPoint(xy,eventTime)) {point ->
                    point.x in screenBounds.xBounds && point.y in screenBounds.yBounds
                }
        }

        init
        {
            // This init comes after zoomRotate because initializers run in declaration order. The
            // nudge of a thousandth places both cursors and creates the first stroke pair before
            // any command arrives.
            zoomRotate.update(zoomRotate.position + Xy(1/1000f,1/1000f),0)
        }

        override fun close()
        {
        }

        override fun isGesturing() = true

        override fun doCursorCommand(cursorCommand:GestureDispatching.CursorCommand):Trackpad.CursorResult
        {
            return when (cursorCommand)
            {
                is CursorCommand.Begin ->
                {
                    Crashlytics.logException(Throwable("we commonly somehow get here and i don't know how yet :/"))
                    cursorLogic.value().opt!!.doCursorCommand(CursorCommand.Continuation.Finish(begin,cursorCommand.eventTime))
                    cursorLogic.value().opt!!.doCursorCommand(cursorCommand)
                }
                is CursorCommand.Continuation ->
                {
                    when (cursorCommand)
                    {
                        is CursorCommand.Continuation.Continue ->
                        {
                            // A horizontal delta equal to rotationUnitsPerRevolution gives 2π,
                            // negated. Example: with 1080 units, a delta x of 270 gives -π/2.
                            val rho = -(cursorCommand.deltaPosition.x*(2*Math.PI.toFloat()/rotationUnitsPerRevolution))
                            var zoom = zoomRotate.position.y+cursorCommand.deltaPosition.y*zoomSensitivity
                            val zoomEmptySpace = zoomMinMaxRange.endInclusive - zoomMinMaxRange.start
                            // When zoom leaves the range it wraps by the range width, and new
                            // trails and strokes begin, so the jump in spacing is neither drawn
                            // nor recorded. Example: in 0..1080, a zoom of 1100 becomes 20.
                            if (zoom !in zoomMinMaxRange)
                            {
                                removeAllExistingTracers()
                                tracerId1 = tracerIdFactory.next()
                                tracerId2 = tracerIdFactory.next()
                                // This is non-null here because every update leaves a pair in
                                // place, including the update in init.
                                oldStrokeBuilders.add(activeStrokeBuilders!!)
                                activeStrokeBuilders = null
                                while (zoom > zoomMinMaxRange.endInclusive)
                                    zoom -= zoomEmptySpace
                                while (zoom < zoomMinMaxRange.start)
                                    zoom += zoomEmptySpace
                            }
                            // The wrapped zoom is given as a delta from the current spacing, so y
                            // ends up equal to zoom while x accumulates rho.
                            zoomRotate.update(
                                zoomRotate.position+Xy(rho,zoom-zoomRotate.position.y),
                                cursorCommand.eventTime)
                            val position1 = pinchCursorLayoutInWindow1.position.position
                            val position2 = pinchCursorLayoutInWindow2.position.position
                            // Local copies are captured by value, so the lambda sees this step's
                            // ids even if a later wrap reassigns the fields.
                            val tracerId1 = this.tracerId1
                            val tracerId2 = this.tracerId2
                            val paint = config.value.dragPaint.paint
                            tracer.update(TracerLayoutDrawer.Configs {
                                listOf(tracerId1 to TracerLayoutDrawer.TracerData.WayPoint(position1,paint),
                                    tracerId2 to TracerLayoutDrawer.TracerData.WayPoint(position2,paint))
                            })
                            Trackpad.CursorResult.None()
                        }
                        is CursorCommand.Continuation.Finish ->
                        {
                            // Switches to a still Idle with a fresh trail. It then returns one
                            // stroke list per pinch cursor, made by building every segment in
                            // order and concatenating them.
                            cursorLogic.value = {Opt.of(Idle(0f,0f,null))}
                            (oldStrokeBuilders + activeStrokeBuilders!!).let {gestures ->
                                Trackpad.CursorResult.RecordedGesture(listOf(
                                    gestures.map {it.first}.flatMap {it.build()},
                                    gestures.map {it.second}.flatMap {it.build()}))
                            }
                        }
                    }
                }
            }
        }
    }

    // Dragging moves the solo cursor and records its path as a single stroke. close puts the
    // cursor back where the drag began.
    private inner class Dragging(
        val begin:CursorCommand.Begin.MoveInteractive
    ):CursorLogic
    {
        private val tracerId = tracerIdFactory.next()

        private val position = soloCursorLayoutInWindow.position

        // This start point is captured at construction and restored by close.
        private val initialPosition = position.position

        // The stroke starts at the absolute start position, and every later point is added
        // relative to the previous one.
        private val strokeBuilder = getScreenBounds().let {bounds ->
            FlingRetainingGestureBuilder(GestureStrokeBuilder.WayPoint(position.position,begin.eventTime)) {xy ->
                xy.x in bounds.xBounds && xy.y in bounds.yBounds
            }
        }

        // Records whether any Continue arrived, so Finish can tell a motionless drag apart.
        private var hasContinued = false

        init
        {
            updateCursorVisibilities(setOf(soloCursorLayoutInWindow))
            removeAllExistingTracers()
            val xy = soloCursorLayoutInWindow.position.position
            val paint = config.value.dragPaint.paint
            tracer.update(TracerLayoutDrawer.Configs {listOf(tracerId to TracerLayoutDrawer.TracerData.WayPoint(xy,paint))})
            cursorStateListener.onDragging(this@Cursor)
        }

        override fun showCursor()
        {
            // already showing the cursor
        }

        override fun hideCursor()
        {
            this@Cursor.cursorLogic.value = {Opt.of(Hidden())}
        }
        override fun close()
        {
            position.position = initialPosition
        }
        override fun isGesturing() = true
        override fun doCursorCommand(cursorCommand:GestureDispatching.CursorCommand):Trackpad.CursorResult =
            when (cursorCommand)
            {
                is CursorCommand.Begin ->
                {
                    Crashlytics.logException(Throwable("we commonly somehow get here and i don't know how yet :/"))
                    cursorLogic.value().opt!!.doCursorCommand(CursorCommand.Continuation.Finish(begin,cursorCommand.eventTime))
                    cursorLogic.value().opt!!.doCursorCommand(cursorCommand)
                }
                is CursorCommand.Continuation ->
                {
                    when (cursorCommand)
                    {
                        is CursorCommand.Continuation.Continue ->
                        {
                            hasContinued = true
                            position.position += cursorCommand.deltaPosition
                            strokeBuilder.addRelativeToLast(GestureStrokeBuilder.WayPoint(
                                cursorCommand.deltaPosition,
                                cursorCommand.eventTime))
                            val xy = position.position
                            val paint = config.value.dragPaint.paint
                            tracer.update(TracerLayoutDrawer.Configs {listOf(tracerId to TracerLayoutDrawer.TracerData.WayPoint(xy,paint))})
                            Trackpad.CursorResult.None()
                        }
                        is CursorCommand.Continuation.Finish ->
                        {
                            cursorLogic.value = {Opt.of(Idle(0f,0f,null))}
                            // A drag that never moved still gets a second, zero-length point
                            // stamped with the finish time.
                            if (!hasContinued)
                            {
                                strokeBuilder.addRelativeToLast(GestureStrokeBuilder.WayPoint(
                                    Xy(0f,0f),
                                    cursorCommand.eventTime))
                            }
                            Trackpad.CursorResult.RecordedGesture(listOf(strokeBuilder.build()))

                        }
                    }
                }
            }
    }

    // Returns the companion set, so every Cursor shares the same listeners.
    override val listeners:MutableSet<Trackpad.CursorController.Listener>
        get() = Companion.listeners

    // These are serializable settings: a home position computer for each orientation, the trail
    // paints and the cursor's look. configUpdater passes changes to CursorConfigUpdateListener.
    data class Config(
        val portraitHomeXyComputer:HomeXyComputer,
        val landscapeHomeXyComputer:HomeXyComputer,
        val movePaint:SerializablePaint,
        val dragPaint:SerializablePaint,
        val cursorColor:Int,
        val cursorSize:LayoutParam,
        val cursorDrawableResId:ResourceValue):Serializable
    {
        class HomeXyComputer(
            val xComputer:PositionComputer,
            val yComputer:PositionComputer):Serializable
    }

    data class SerializablePaint(
        val color:Int,
        val strokeWidth:Float):Serializable
    {
        // Each read builds a new Paint with round caps from the stored color and width.
        val paint:Paint get() = Paint().apply {
            this.color = this@SerializablePaint.color
            this.strokeWidth = this@SerializablePaint.strokeWidth
            this.strokeCap = Paint.Cap.ROUND
        }
    }

    sealed class PositionComputer:Serializable
    {
        abstract fun compute(bounds:ClosedFloatingPointRange<Float>):Float
        // percentage is a fraction of the span. Example: bounds 0..1000 with 0.25 give 250.
        class Custom(
            val percentage:Float):PositionComputer()
        {
            override fun compute(bounds:ClosedFloatingPointRange<Float>):Float =
                bounds.start+(bounds.endInclusive-bounds.start)*percentage
        }
        class Centered:PositionComputer()
        {
            /**
             * Gives the midpoint. Example: bounds 100..500 give 300.
             */
            override fun compute(bounds:ClosedFloatingPointRange<Float>):Float =
                listOf(bounds.start,bounds.endInclusive).average().toFloat()
        }
    }

    data class LayoutParam(
        val value:Int):Serializable
    {
        init
        {
            // A negative size is rejected when the object is built.
            require(value >= 0)
        }
    }

    // Only the solo cursor reports its position changes to the controller listeners; both pinch
    // cursors report nothing.
    internal val soloCursorLayoutInWindow = CursorLayoutInWindow(appService) {xy,bounds ->
        listeners.forEach {it.onCentralCursorXyChanged(xy,bounds)}
    }

    internal val pinchCursorLayoutInWindow1 = CursorLayoutInWindow(appService) {_,_ ->}
    internal val pinchCursorLayoutInWindow2 = CursorLayoutInWindow(appService) {_,_ ->}

    // The full set lets updateCursorVisibilities hide whichever cursors it was not told to show.
    private val allCursors = setOf(soloCursorLayoutInWindow,pinchCursorLayoutInWindow1,pinchCursorLayoutInWindow2)

    // Moving and Idle read this on every trail update, so a replaced paint takes effect from the
    // next point.
    internal var movePaint = Paint()

    internal var dragPaint = Paint()

    internal data class TracerId(val id:Int)
    // An endless sequence with ids 0, 1, 2 and so on; each call to next() gives an id not used
    // before.
    private val tracerIdFactory = generateSequence(0) {it+1}.map {TracerId(it)}.iterator()

    // Declared after the overlays, allCursors and tracerIdFactory because Hidden's init already
    // uses them when this is built.
    private val cursorLogic = RaiiProp<CursorLogic>(Opt.of(Hidden()))

    private val sessionTracker = SessionTracker()
    internal val activeSession = sessionTracker.startNewSession()

    init
    {
        // The posted task sends the cursor to its configured home position when it runs on the UI
        // thread.
        activeSession.postOnUiThread {jumpToPosition(null)}
    }

    // The config subscription is kept so that close can end it.
    val configUpdater = config.listen(Unit,CursorConfigUpdateListener(this))

    /**
     * keeps the cursor at the same place on the screen when the screen configuration changes.
     */
    private val screenConfigurationListener =
        listen(listOf(appService.screenConfiguration)) {
            // Takes the cursor's offset from the old bounds' corner and maps it between
            // orientations using the real screen size. It then adds the corner of the new bounds
            // and clamps the result one pixel inside them.
            appService.screenConfiguration.value.opt?.let {configuration ->
                val (fromOrientation,toOrientation,dimensions) = configuration
                val fromCornerXy = Xy(
                    soloCursorLayoutInWindow.position.positionBounds.xBounds.start,
                    soloCursorLayoutInWindow.position.positionBounds.yBounds.start)
                val fromSystemBarsPixelSize = Xy(
                    x=dimensions.screenBoundsExcludingNavBar.xBounds.start,
                    y=dimensions.screenBoundsExcludingNavBar.yBounds.start
                )
                val fromPixelPosition = soloCursorLayoutInWindow.let {it.position.position-fromCornerXy}
                val transformedPixelPosition = appService.transformCoordinate(
                    fromOrientation,
                    toOrientation,
                    fromPixelPosition,
                    dimensions.realScreenSize
                )
                // Listeners are taken out while the bounds are reset so that any position reports
                // this causes do not reach them. They are restored before the final position is
                // set.
                val listeners = this.listeners.toSet()
                this.listeners.clear()
                soloCursorLayoutInWindow.position.positionBounds = dimensions.screenBoundsExcludingNavBar
                pinchCursorLayoutInWindow1.position.positionBounds = dimensions.screenBoundsExcludingNavBar
                pinchCursorLayoutInWindow2.position.positionBounds = dimensions.screenBoundsExcludingNavBar
                this.listeners.addAll(listeners)
                // Example: x bounds of 0..1080 clamp x into 1..1079.
                soloCursorLayoutInWindow.position.position = (transformedPixelPosition + fromSystemBarsPixelSize).let {tempPos ->
                    Xy(
                        x=tempPos.x.coerceIn(dimensions.screenBoundsExcludingNavBar.xBounds.let {it.start+1..it.endInclusive-1}),
                        y=tempPos.y.coerceIn(dimensions.screenBoundsExcludingNavBar.yBounds.let {it.start+1..it.endInclusive-1})
                    )
                }
            }
        }

    override fun showCursor() =
        cursorLogic.value().opt!!.showCursor()
    override fun hideCursor() =
        cursorLogic.value().opt!!.hideCursor()
    override fun isGesturing():Boolean =
        cursorLogic.value().opt!!.isGesturing()
    // Listeners are notified over a copy of the set, and the command then goes to the current
    // state, whose result is returned.
    override fun doCursorCommand(cursorCommand:CursorCommand):Trackpad.CursorResult =
        listeners.toList().forEach {it.onDoCursorCommand(cursorCommand)}.let {
            cursorLogic.value().opt!!.doCursorCommand(cursorCommand)
        }

    // Subscriptions end first and a new session starts. Switching to Hidden hides the cursors and
    // wipes trails while the tracer and windows still exist; only after that are the tracer closed
    // and the windows removed.
    override fun close()
    {
        screenConfigurationListener.close()
        configUpdater.close()
        sessionTracker.startNewSession()
        cursorLogic.value = {Opt.of(Hidden())}
        tracer.close()
        soloCursorLayoutInWindow.close()
        pinchCursorLayoutInWindow1.close()
        pinchCursorLayoutInWindow2.close()
    }

    private fun getScreenBounds():XyBounds
    {
        // The !! throws if no screen dimensions are available.
        return appService.computeScreenDimensions()!!.screenBoundsExcludingNavBar
    }

    // An explicit position is clamped scaledTouchSlop inside the bounds; null uses the home
    // computer for the current orientation. Example: with a slop of 16 and x bounds of 0..1080, x
    // is clamped into 16..1064, so 5 becomes 16.
    override fun jumpToPosition(newPosition:Xy?)
    {
        soloCursorLayoutInWindow.position.position = newPosition?.let {
            val scaledTouchSlop = ViewConfiguration.get(appService).scaledTouchSlop
            Xy(
                x=newPosition.x.coerceIn(soloCursorLayoutInWindow.position.positionBounds.xBounds.let {it.start+scaledTouchSlop..it.endInclusive-scaledTouchSlop}),
                y=newPosition.y.coerceIn(soloCursorLayoutInWindow.position.positionBounds.yBounds.let {it.start+scaledTouchSlop..it.endInclusive-scaledTouchSlop}))
        } ?: run {
            when (appService.windowManager.defaultDisplay.screenOrientation)
            {
                Orientation.REGULAR_PORTRAIT,
                Orientation.REVERSE_PORTRAIT ->
                {
                    Xy(
                        x=this@Cursor.config.value.portraitHomeXyComputer.xComputer.compute(soloCursorLayoutInWindow.position.positionBounds.xBounds),
                        y=this@Cursor.config.value.portraitHomeXyComputer.yComputer.compute(soloCursorLayoutInWindow.position.positionBounds.yBounds))
                }
                Orientation.REGULAR_LANDSCAPE,
                Orientation.REVERSE_LANDSCAPE ->
                {
                    Xy(
                        x=this@Cursor.config.value.landscapeHomeXyComputer.xComputer.compute(soloCursorLayoutInWindow.position.positionBounds.xBounds),
                        y=this@Cursor.config.value.landscapeHomeXyComputer.yComputer.compute(soloCursorLayoutInWindow.position.positionBounds.yBounds))
                }
            }
        }
    }

    override fun doVisualFeedback(visualFeedbackMode:Trackpad.VisualFeedbackMode)
    {
        soloCursorLayoutInWindow.doVisualFeedback(visualFeedbackMode)
    }

    private fun updateCursorVisibilities(visibleCursors:Set<CursorLayoutInWindow>)
    {
        // Only views whose visibility actually differs are changed.
        allCursors.minus(visibleCursors).filter {it.visibility != View.INVISIBLE}.forEach {it.visibility = View.INVISIBLE}
        visibleCursors.filter {it.visibility != View.VISIBLE}.forEach {it.visibility = View.VISIBLE}
    }

    private fun removeAllExistingTracers()
    {
        tracer.update(TracerLayoutDrawer.Configs(RemoveAllExistingTracers))
    }

    // Each instance owns one overlay window. Construction adds the view, every position change
    // notifies positionListener and relayouts the window, and close removes the view.
    internal class CursorLayoutInWindow(
        val appService:AppService,
        val positionListener:(position:Xy,positionBounds:XyBounds) -> Unit)
    :Closeable
    {
        fun setImage(drawableResId:Int)
        {
            layout.setCursorImage(drawableResId)
        }

        fun setCursorImageColorTint(color:Int,porterDuffMode:PorterDuff.Mode)
        {
            layout.setCursorImageColorTint(color,porterDuffMode)
        }

        // LongClick grows the cursor to 1.5x and Idle returns it to 1x. Click shrinks it to 0.6x
        // and then grows it back. The grow-back clears the listener first, because a
        // ViewPropertyAnimator keeps its listener, and otherwise the end of the grow-back would
        // trigger it again.
        fun doVisualFeedback(visualFeedbackMode:Trackpad.VisualFeedbackMode) = when (visualFeedbackMode)
        {
            is Trackpad.VisualFeedbackMode.LongClick->
            {
                val sizeMod = 1.5f
                val animDuration = 25L
                layout.containerView.animate().scaleX(sizeMod).scaleY(sizeMod).setDuration(animDuration).start()
            }
            is Trackpad.VisualFeedbackMode.Idle ->
            {
                val sizeMod = 1f
                val animDuration = 50L
                layout.containerView.animate().scaleX(sizeMod).scaleY(sizeMod).setDuration(animDuration).start()
            }
            is Trackpad.VisualFeedbackMode.Click ->
            {
                val sizeMod = 0.6f
                val animDuration = 25L
                val growBackAnimDuration = 50L
                layout.containerView.animate()
                    .scaleX(sizeMod)
                    .scaleY(sizeMod)
                    .setDuration(animDuration)
                    .setListener(object:AnimatorListenerAdapter(){
                        override fun onAnimationEnd(animation:Animator?)
                        {
                            layout.containerView.animate()
                                .setListener(null)
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(growBackAnimDuration)
                                .start()
                        }
                    }).start()
            }
        }.forceExhaustiveWhen

        /**
         * actual view to be rendered in the window
         */
        private val layout = CursorLayout(appService,null)

        // Every set runs positionListener first and then moves the window to the new position.
        val position = BoundedXy {pos,bounds ->
            positionListener.invoke(pos,bounds)
            appService.windowManager.updateViewLayout(layout.containerView, updatedLayoutParams())
        }

        // The getter reads only the cursor image, while the setter applies the value to all three
        // views.
        var visibility:Int
            get() = layout.containerView.findViewById<ImageView>(R.id.cursor).visibility
            set(value)
            {
                layout.containerView.findViewById<ImageView>(R.id.cursor).visibility = value
                layout.containerView.findViewById<ImageView>(R.id.radial_gradient).visibility = value
                layout.containerView.findViewById<RelativeLayout>(R.id.cursor_background).visibility = value
            }

        // The halo is 4x the cursor size and its gradient radius is 0.6x the cursor width.
        // Example: size 40 gives a 160 px halo with radius 24.
        var size:Int
            get() = layout.containerView.findViewById<ImageView>(R.id.cursor).layoutParams.width
            set(value)
            {
                layout.containerView.findViewById<ImageView>(R.id.cursor).
                    apply {layoutParams = layoutParams.apply {width = value;height = value}}
                layout.containerView.findViewById<ImageView>(R.id.radial_gradient)
                    .apply {layoutParams = layoutParams.apply {width = value*4;height = value*4}}
                (layout.containerView.findViewById<ImageView>(R.id.radial_gradient).drawable as GradientDrawable).apply()
                {
                    gradientRadius = layout.containerView.findViewById<ImageView>(R.id.cursor).layoutParams.width*1.2f/2
                }
                appService.windowManager.updateViewLayout(layout.containerView,updatedLayoutParams())
            }

        /**
         * parameters used to position [layout] on screen
         */
        private val layoutParams = WindowManager.LayoutParams().apply {

            /**
             * gravity dictates where the starting corner is.
             * (0,0) will be the top left and down and right will
             * be positive.
             */
            gravity = Gravity.TOP or Gravity.LEFT

            // This is the overlay window type available to accessibility services.
            type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY

            /**
             * width and height specified in dp or wrap content
             */
            width = WindowManager.LayoutParams.WRAP_CONTENT

            /**
             * height specified in dp or wrap content
             */
            height = WindowManager.LayoutParams.WRAP_CONTENT

            /**
             * the overlay neither takes focus nor receives touches, and may be
             * laid out over the whole screen.
             */
            flags = flags or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN

            // Translucent, so the pixels around the cursor stay see-through.
            format = PixelFormat.TRANSLUCENT

            windowAnimations = android.R.style.Animation_Dialog
        }

        init
        {
            // This comes after layout, position and layoutParams so that updatedLayoutParams can
            // read them when the window is added.
            appService.windowManager.addView(layout.containerView,updatedLayoutParams())
        }

        /**
         * read [position] and the size of [layout] and sync them into
         * [layoutParams]. the returned [layoutParams] must be passed to
         * [WindowManager.updateViewLayout] in order for the updates to
         * be rendered.
         */
        private fun updatedLayoutParams():ViewGroup.LayoutParams
        {
            // Centers the view on the position. Example: position (500,800) with a 160x160 view
            // gives (420,720). Before the view is measured its width is 0, so the view's corner
            // sits on the position.
            layoutParams.x = position.position.x.toInt()-layout.containerView.width/2
            layoutParams.y = position.position.y.toInt()-layout.containerView.height/2
            return layoutParams
        }

        override fun close()
        {
            appService.windowManager.removeView(layout.containerView)
        }
    }

    companion object
    {
        // Both are shared by every Cursor instance; isShowing is false only while a Hidden state
        // is current.
        val isShowing = DataProp(false)
        val listeners = mutableSetOf<Trackpad.CursorController.Listener>()
    }
}
