/*
 * Feeds scripted MotionEvents through a listener chain ending in a TouchHandler whose actions
 * append to a log, then compares the gestures recognized. recognized builds a fresh chain per call
 * with a 250 ms long-press timeout and a 300 ms double-tap timeout. It advances the main looper's
 * clock before each event, then idles one more second so pending timeouts fire. A "|" in the
 * result separates what was logged during the events from what only the timeouts produced. Leaving
 * the double tap unbound shows how that changes when a tap is reported.
 */
package com.github.aldano.touchpad.app.android.touch

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.github.aldano.lib.optional.Opt
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureTimeoutsPersister
import com.github.aldano.touchpad.app.android.touch.TouchHandler.DragAction
import com.github.aldano.touchpad.app.android.touch.TouchHandler.OneShotAction
import com.github.aldano.touchpad.app.android.util.Xy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TouchHandlerTest
{
    // Shared by every call; recognized clears it before each run.
    private val log = mutableListOf<String>()
    private val down = MotionEvent.ACTION_DOWN
    private val move = MotionEvent.ACTION_MOVE
    private val up = MotionEvent.ACTION_UP

    private fun tap(name:String) = Opt.of<OneShotAction>(OneShotAction.LambdaAdapter {log += name})
    // Logs where the drag started, each x delta, and the x fling velocity at its end.
    private fun drag(name:String) = Opt.of<DragAction>(object:DragAction
    {
        override fun dragStart(firstPosition:Xy,eventTime:Long) = object:DragAction.DragContinuation
        {
            init {log += "$name from ${firstPosition.x}"}
            override fun dragContinue(currentPosition:Xy,deltaPosition:Xy,eventTime:Long) {log += "by ${deltaPosition.x}"}
            override fun dragEnd(flingVelocity:Xy,eventTime:Long) {log += "end ${flingVelocity.x}"}
        }
    })

    /** what a view with these actions (double tap and its drag bound or not) makes of [events], [wait] ms apart */
    private fun recognized(doubleTap:Boolean,vararg events:Pair<Int,Float>,wait:Long = 10):List<String>
    {
        // Events pass from the outer listener inward to the TouchHandler.
        val listener = AbstractTouchListener(PrimaryPointerFilterTouchListener(TouchHandler(DefaultTouchSessionFactory(
            TouchHandler.Actions(tap("tap"),if (doubleTap) tap("double") else Opt.of(),tap("long"),drag("drag"),if (doubleTap) drag("double-drag") else Opt.of(),drag("long-drag")),
            TrackpadGestureTimeoutsPersister.Model(longPressTimeout = 250,doubleTapTimeout = 300)))))
        val looper = shadowOf(Looper.getMainLooper())
        log.clear()
        var downTime = 0L
        for ((action,x) in events)
        {
            // The idle comes before every event, including the first, so each event lands wait ms
            // after the one before.
            looper.idleFor(Duration.ofMillis(wait))
            // Every event of a touch carries the time of its down, as MotionEvent.obtain takes it.
            if (action == down) downTime = SystemClock.uptimeMillis()
            listener.onTouch(View(RuntimeEnvironment.getApplication()),MotionEvent.obtain(downTime,SystemClock.uptimeMillis(),action,x,0f,0))
        }
        val beforeTimeouts = log.toList()
        looper.idleFor(Duration.ofSeconds(1))
        // For example, listOf("|","tap") means nothing was logged during the events and the tap
        // came only from a timeout.
        return beforeTimeouts+"|"+log.drop(beforeTimeouts.size)
    }

    @Test
    fun tapsAndLongTaps()
    {
        // a tap (a move within the slop) waits the double-tap timeout, unless no double tap is bound
        assertEquals(listOf("|","tap"),recognized(true,down to 0f,move to 10f,up to 10f))
        // Events 140 ms apart put the second down 280 ms after the first, inside the 300 ms
        // window.
        assertEquals(listOf("double","|"),recognized(true,down to 0f,up to 0f,down to 0f,up to 0f,wait = 140))
        // With no double tap bound, the tap is logged at once on up.
        assertEquals(listOf("tap","|"),recognized(false,down to 0f,up to 0f))
        // a touch held past the long-press timeout
        assertEquals(listOf("long","|"),recognized(true,down to 0f,up to 0f,wait = 300))
    }

    @Test
    fun dragsPastTheTouchSlop()
    {
        // a drag starts where the finger went down; its first move holds the way to the slop
        assertEquals(listOf("drag from 0.0","by 20.0","by 10.0","end 1.0","|"),recognized(true,down to 0f,move to 20f,move to 30f,up to 30f))
        assertEquals(listOf("double-drag from 0.0","by 20.0","end 2.0","|"),recognized(true,down to 0f,up to 0f,down to 0f,move to 20f,up to 20f))
        // Held 300 ms before moving, the drag becomes a long drag, and the cancel ends it with no
        // fling.
        assertEquals(listOf("long-drag from 0.0","by 20.0","end 0.0","|"),recognized(true,down to 0f,move to 20f,MotionEvent.ACTION_CANCEL to 20f,wait = 300))
    }
}
