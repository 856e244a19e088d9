/*
 * Drives the trackpad through ConnectedService, a connected AppService with a scripted finger, and
 * checks that it moves, swaps mode, stores its state, maximizes, moves the cursor and minimizes
 * again. The first test is one session: each step starts from the state the previous step left.
 * The second test checks FlingComputer damping and BoundedXy clamping on their own. Window
 * positions come from layout params, and the cursor position comes from the listener that
 * ConnectedService registers.
 */
package com.github.aldano.touchpad.app.android.service

import android.view.MotionEvent
import android.view.View
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.ShadowConnectedAccessibilityService
import com.github.aldano.touchpad.app.android.layout.MinimizedTrackpadLayout.Mode
import com.github.aldano.touchpad.app.android.persist.ServiceEnabledPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadPositionPersister
import com.github.aldano.touchpad.app.android.util.BoundedXy
import com.github.aldano.touchpad.app.android.util.FlingComputer
import com.github.aldano.touchpad.app.android.util.Xy
import com.github.aldano.touchpad.app.android.util.XyBounds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowConnectedAccessibilityService::class])
class TrackpadTest
{
    // A fresh connected service for each test; close unbinds and destroys it and resets the shared
    // shadow state.
    private val s = ConnectedService()

    @After
    fun close() = s.close()

    // Window origin plus half its size: a window at x 120 and width 80 has its centre at x 160.
    private fun center(v:View) = Xy(v.lp.x+v.width/2f,v.lp.y+v.height/2f)

    @Test
    fun trackpad()
    {
        // minimized at the stored position (the middle at first); a drag moves it
        val c0 = center(s.minimized)
        assertEquals(Xy(160f,235f),c0)
        val unlocked = s.minimized.findViewById<View>(R.id.unlocked_trackpad)
        s.drag(unlocked,c0,c0+Xy(-40f,60f))
        s.idle(1000)
        val c1 = center(s.minimized)
        // Bounds rather than equality, so the check holds however far past the drag the window
        // settles after the wait.
        assertTrue("$c1",c1.x <= c0.x-40 && c1.y >= c0.y+60)
        // a double tap swaps to drag-to-move-cursor; closing stores position and mode
        s.tap(unlocked,c1)
        // The second tap falls within the double-tap window of the first.
        s.tap(unlocked,c1)
        // Turning the service off closes the trackpad, which is when position and mode are stored.
        ServiceEnabledPersister[s.app] = false
        assertEquals(Mode.DRAG_TO_MOVE_CURSOR,TrackpadPositionPersister[s.app].mode)
        ServiceEnabledPersister[s.app] = true
        s.idle(1000)
        val locked = s.minimized.findViewById<View>(R.id.locked_trackpad)
        assertEquals(View.VISIBLE,locked.visibility)
        // Turning it back on must restore both the locked mode and the stored centre.
        assertEquals(c1,center(s.minimized))
        // a tap maximizes it and shows the cursor at its home
        s.tap(locked,c1)
        s.idle(1000)
        assertEquals(View.VISIBLE,s.maximized.visibility)
        assertEquals(Xy(159f,234f),s.cursor)
        assertEquals(View.VISIBLE,s.views.firstNotNullOf {it.findViewById<View>(R.id.cursor)}.visibility)
        // a drag moves the cursor by the move sensitivity (2), a fling carries on
        s.drag(s.maximized,Xy(100f,300f),Xy(130f,280f),up = false)
        // The finger moved (+30,−20); doubled by the sensitivity this is (+60,−40), taking
        // (159,234) to (219,194).
        assertEquals(Xy(219f,194f),s.cursor)
        s.touch(s.maximized,MotionEvent.ACTION_UP,Xy(130f,280f))
        s.idle(1000)
        // The fling keeps the direction of the drag: x grows and y shrinks.
        assertTrue("${s.cursor}",s.cursor.x > 219f && s.cursor.y < 194f)
        // after a rotation the cursor keeps its place on the screen
        val before = s.cursor
        s.rotate("+land")
        // The portrait centre (160,235) implies a width of 320, so a point (x,y) turns to
        // (y,320−x); for example, (250,150) becomes (150,70).
        assertEquals(Xy(before.y,320-before.x),s.cursor)
        // the cursor at the bottom edge minimizes the trackpad
        s.drag(s.maximized,Xy(100f,100f),Xy(100f,300f))
        s.idle(1000)
        assertEquals(View.GONE,s.maximized.visibility)
        assertEquals(View.VISIBLE,s.minimized.visibility)
    }

    @Test
    fun flingDampsAndBoundsClamp()
    {
        val steps = mutableListOf<Float>()
        // The listener records only each step's x.
        val fling = FlingComputer(3f) {steps += it.x}
        fling.startFling(FlingComputer.Velocity(10f,0f))
        s.idle()
        fling.startFling(FlingComputer.Velocity(10f,0f))
        // The steps fall by 3 from 10. The second fling, ended before any frame ran, adds no step
        // of 10.
        fling.endFling()
        s.idle()
        assertEquals(listOf(10f,7f,4f,1f,0f),steps)
        val moves = mutableListOf<Xy>()
        // The listener records each position after clamping.
        val xy = BoundedXy(Xy(5f,5f),XyBounds(0f..10f,0f..10f)) {p,_ -> moves += p}
        // (20,−3) clamps to (10,0).
        xy.position = Xy(20f,-3f)
        // This also clamps to (10,0); moves has just one such entry, so an unchanged clamped
        // position is not reported again.
        xy.position = Xy(12f,-1f)
        // Narrowing x to 0..4 pulls the current (10,0) in to (4,0) and reports it.
        xy.positionBounds = XyBounds(0f..4f,0f..10f)
        assertEquals(listOf(Xy(10f,0f),Xy(4f,0f)),moves)
    }
}
