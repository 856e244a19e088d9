package com.github.aldano.touchpad.app.android.service

import android.animation.TimeAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.SurfaceView
import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.NoLog
import com.github.aldano.androidlib.core.exhaustive
import com.github.aldano.androidlib.core.postOnUiThread
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.layout.TracerLayout
import com.github.aldano.touchpad.app.android.util.Xy
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

class TracerLayoutDrawer(
    private val layout:TracerLayout,
    private val screenSizeInPixels:Point) : Closeable,NoLog
{
    internal var animator:TimeAnimator? = null
    private val executor = Executors.newSingleThreadExecutor()
    internal val drawJobs = LinkedBlockingQueue<(Canvas)->Unit>()
    // Holds all drawing across frames; every draw job paints here, never on the surface directly.
    private val bitmapOfBitmapBackedCanvas = Bitmap.createBitmap(screenSizeInPixels.x,screenSizeInPixels.y,Bitmap.Config.ARGB_4444)
    private val bitmapBackedCanvas = Canvas(bitmapOfBitmapBackedCanvas)
    internal val tracedPositions = mutableMapOf<Any,LinkedBlockingQueue<TracerData>>()
    private val animationFramesToPlaySinceLatestInvalidation = 100
    internal var remainingAnimationFramesToPlaySinceLatestInvalidation = animationFramesToPlaySinceLatestInvalidation
    internal val configs = LinkedBlockingQueue<Configs>()

    sealed class TracerData
    {
        data class WayPoint(val xy:Xy,val paint:Paint):TracerData()
        class Poison:TracerData()
    }

    override fun close()
    {
        // Swaps the listener so the next tick ends the animation instead of posting more draw
        // jobs.
        animator?.setTimeListener {animation,_,_ -> animation.end()}
        executor.shutdown()
        // Throws IllegalStateException if queued draw jobs are still running after 10 seconds.
        check(executor.awaitTermination(10,TimeUnit.SECONDS))
        // Runs on the calling thread after the executor has stopped, leaving the surface
        // transparent.
        runCatching {draw {it.drawColor(Color.TRANSPARENT,PorterDuff.Mode.SRC)}}.onFailure {Crashlytics.logException(it)}
        // Must come after the final draw, which still draws from this bitmap.
        bitmapOfBitmapBackedCanvas.recycle()
    }

    private fun invalidate()
    {
        // Animator state is only touched on the UI thread.
        postOnUiThread {
            // reset animation timeout
            remainingAnimationFramesToPlaySinceLatestInvalidation = animationFramesToPlaySinceLatestInvalidation

            // start animator if it is not already running
            if (animator == null)
            {
                animator = createAndStartNewAnimator()
            }
        }
    }

    class Configs(
        val configureTracers:(Set<Any>)->List<Pair<Any,TracerData>>)

    fun update(newValue:Configs)
    {
        configs.put(newValue)
        invalidate()
    }

    internal fun postDrawJob(drawJob:(Canvas)->Unit)
    {
        drawJobs.put({ canvas -> drawJob(canvas) })
        try
        {
            executor.execute {
                // One task drains every queued job, so tasks queued behind it may find nothing
                // left to draw.
                if (!drawJobs.isEmpty())
                {
                    draw { canvas ->
                        generateSequence {drawJobs.poll()}
                            .toList()
                            .forEach {it(canvas)}
                    }
                }
            }
        }
        // occurs when the executor is already shutdown. this can happen when
        // animation is running and the drawer is closed.
        catch (ex:RejectedExecutionException)
        {
        }
    }

    internal fun draw(onDraw:(Canvas)->Unit) = layout
        .containerView
        .findViewById<SurfaceView>(R.id.surfaceview)
        .let {surfaceView ->
            // lock canvas so other threads don't draw on it :/ (null while the surface does not exist)
            val holder = surfaceView.holder
            val canvas:Canvas? = holder.lockCanvas()

            try
            {
                // draw onto canvas
                onDraw.invoke(bitmapBackedCanvas)
                // The surface canvas is cleared and fully redrawn from the bitmap, which is what
                // keeps the trails between frames.
                canvas?.drawColor(Color.TRANSPARENT,PorterDuff.Mode.SRC)
                canvas?.drawBitmap(bitmapOfBitmapBackedCanvas,0f,0f,null)
            }
            finally
            {
                // unlock canvas so other threads can draw on it :/
                canvas?.let(holder::unlockCanvasAndPost)
            }
        }

    private fun createAndStartNewAnimator():TimeAnimator
    {
        return TimeAnimator()
            .apply {
                setTimeListener { animation, _, _ ->
                    postDrawJob { canvas ->
                        // reconfigure tracers
                        for (pair in generateSequence {configs.poll()}.flatMap {it.configureTracers(tracedPositions.keys).asSequence()})
                        {
                            // A key gets a fresh queue on its first pair, including after an
                            // earlier poison pill removed it.
                            tracedPositions.getOrPut(pair.first) {LinkedBlockingQueue()}.put(pair.second)
                        }

                        // fade out previously drawn paths
                        canvas.drawPaint(Paint()
                            .apply{
                                // DST_OUT with alpha 16 removes 16/255 of every pixel's alpha each
                                // frame, so a stroke at alpha 255 drops to about 239 after one
                                // frame and fades out over many frames.
                                color = Color.argb(16,0,0,0)
                                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                            })

                        // draw all traced positions, and fade out paths
                        for ((key,value) in tracedPositions.entries.toList())
                        {
                            // get all new way points from enqueued messages;
                            // way points enqueued after a poison pill are dropped
                            val wayPoints = mutableListOf<TracerData.WayPoint>()
                            // Once any poison pill is seen, later way points in the same drain are
                            // ignored.
                            val poisonPills = mutableListOf<TracerData.Poison>()
                            for (tracerData in generateSequence {value.poll()})
                            {
                                when (tracerData)
                                {
                                    is TracerData.WayPoint ->
                                    {
                                        if (poisonPills.isEmpty())
                                        {
                                            wayPoints += tracerData
                                        }
                                        // Unit makes each branch yield the same type so the when
                                        // can be checked as exhaustive.
                                        Unit
                                    }
                                    is TracerData.Poison ->
                                    {
                                        poisonPills += tracerData
                                        Unit
                                    }
                                }.exhaustive()
                            }
                            val poisonPillDetected = poisonPills.isNotEmpty()

                            // draw those way points onto the canvas
                            wayPoints
                                .windowed(2,partialWindows = true) {
                                    val o = it[0]
                                    // For a trailing one-point window both ends are the same
                                    // point, so a lone way point still draws a zero-length line.
                                    // Way points A,B,C give windows [A,B],[B,C],[C], which draw B
                                    // to A, C to B and C to C.
                                    val n = it[it.lastIndex.coerceAtMost(1)]
                                    canvas.drawLine(n.xy.x,n.xy.y,o.xy.x,o.xy.y,n.paint)
                                }

                            if (poisonPillDetected)
                            {
                                // so any leftover messages in this queue don't
                                // get drawn, remove the queue all together so
                                // if another message arrives just after a poison
                                // pill, lets say a WayPoint, the WayPoint doesn't
                                // get drawn since the queue in question isn't
                                // associated with the [key] anymore :)
                                tracedPositions.remove(key)
                            }
                            else
                            {
                                // put back the last way point we took, so it gets
                                // picked up in the next iteration
                                value.put(wayPoints.last())
                            }
                        }
                    }
                    postOnUiThread {
                        // Compares before decrementing, so the animator ends once the counter has
                        // run down with no new invalidate resetting it. The counter is only read
                        // and written on the UI thread.
                        if (remainingAnimationFramesToPlaySinceLatestInvalidation-- <= 0)
                        {
                            animation.end()
                            animator = null
                        }
                    }
                }
                start()
            }
    }
}
