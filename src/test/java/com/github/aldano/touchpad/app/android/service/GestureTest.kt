/*
 * Tests play trackpad touches on the maximized window through a ConnectedService helper, then
 * inspect the gestures dispatched to the system: stroke ends, durations, continuation and stroke
 * count. They also check the cursor, the drawn trail, the balance and the gesture counter, and the
 * prompt shown on the pad. Shadows stand in for the trail's surface and canvas, so s.traced can
 * check what was drawn. The helper is closed after each test.
 */
package com.github.aldano.touchpad.app.android.service

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import com.github.aldano.lib.optional.SerializableOpt
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.ShadowConnectedAccessibilityService
import com.github.aldano.touchpad.app.android.activity.BegForMoneyActivity
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister.Model.Finite
import com.github.aldano.touchpad.app.android.persist.GestureCounterPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister.Model.Drag
import com.github.aldano.touchpad.app.android.util.Xy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowConnectedAccessibilityService::class,ShadowCreatedSurfaceView::class,ShadowLineCanvas::class])
class GestureTest
{
    private val s = ConnectedService()
    // All touches on the pad start at this point.
    private val at = Xy(100f,300f)

    @After
    fun close() = s.close()

    /** where each stroke starts and ends */
    private fun ends(from:Int) = s.play(from).map {it.path.approximate(0f).let {p -> Xy(p[1],p[2]) to Xy(p[p.size-2],p[p.size-1])}}

    @Test
    fun gestures()
    {
        val pad = s.maximize()
        // A plain drag moves only the cursor and dispatches nothing (see the last test), so
        // dispatched[0] is the tap below.
        s.drag(pad,at,at+Xy(24f,0f))
        s.idle(1000)
        val cursor = s.cursor
        // a tap clicks at the cursor's place (the trackpad lets it through), a long tap long-clicks
        s.tap(pad,at)
        // While the tap's stroke is being dispatched, the pad is not touchable, so the click
        // reaches the window under the cursor. Once the stroke is played, the flag is cleared.
        assertTrue(pad.lp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        assertEquals(1L,s.dispatched[0].description().getStroke(0).duration)
        assertEquals(listOf(cursor to cursor),ends(0))
        assertTrue(pad.lp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0)
        s.tap(pad,at,hold = 400)
        // A long tap holds for the long-press timeout plus 250 ms.
        assertEquals(ViewConfiguration.getLongPressTimeout()+250L,s.dispatched[1].description().getStroke(0).duration)
        assertEquals(listOf(cursor to cursor),ends(1))
        // a long-tap drag strokes along the path by the drag sensitivity (3), continued, with a trail
        s.drag(pad,at,at+Xy(-20f,30f),hold = 400)
        val strokes = ends(2)
        // The drag is split into continued strokes; only the last one does not continue.
        assertEquals(listOf(true,true,false),(2 until s.dispatched.size).map {s.dispatched[it].description().getStroke(0).willContinue()})
        // The drag of (-20, 30) times the sensitivity of 3 moves the stroke by (-60, 90) from the
        // cursor.
        assertEquals(cursor to cursor+Xy(-60f,90f),strokes.first().first to strokes.last().second)
        assertTrue(s.traced(cursor+Xy(-60f,90f),s.app.getColor(R.color.cursor_default__drag__replay)))
        // each gesture spends one of the balance (250 at first) and counts
        assertEquals(Finite(247),GestureBalancePersister[s.app])
        assertEquals(3,GestureCounterPersister[s.app])
    }

    @Test
    fun trailWithoutSurfaceCrashesNothing()
    {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected here, so a crash in the trail's
        // drawing shows up in the assertion. The original handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler {_,e -> crashes += e}
        try
        {
            // Without a surface, the trail is still traced and nothing throws, even after time
            // passes.
            ShadowCreatedSurfaceView.exists = false
            val pad = s.maximize()
            val cursor = s.cursor
            s.drag(pad,at,at+Xy(-20f,30f),hold = 400)
            s.play(0)
            assertTrue(s.traced(cursor+Xy(-60f,90f),s.app.getColor(R.color.cursor_default__drag__replay)))
            s.idle(100)
            assertEquals(listOf<Throwable>(),crashes)
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun pinchDispatchesTwoMirroredStrokes()
    {
        TrackpadGestureBindingsPersister[s.app] = TrackpadGestureBindingsPersister.defaultValue.copy(longTapDragAction = SerializableOpt.some(Drag.Pinch()))
        s.drag(s.maximize(),at,at+Xy(30f,0f),hold = 400)
        assertTrue(s.dispatched.all {it.description().strokeCount == 2})
        for ((first,second) in ends(0).chunked(2))
        {
            // The two strokes mirror each other about the cursor: their end x values add up to
            // twice the cursor's x, within 1 px, and the same holds for y.
            assertEquals(s.cursor.x*2,first.second.x+second.second.x,1f)
            assertEquals(s.cursor.y*2,first.second.y+second.second.y,1f)
        }
    }

    @Test
    fun prompts()
    {
        val pad = s.maximize()
        fun prompt() = listOf(R.id.warning_message,R.id.info_message,R.id.dismiss_hint)
            .map {pad.findViewById<TextView>(it)}.single {it.visibility == View.VISIBLE}.let {it.id to it.text.toString()}
        // the rating prompt in its range, the warning at 100 or less before it
        GestureCounterPersister[s.app] = 525
        // At a count of 525 and a balance of 101, the rating prompt shows. One tap takes the
        // balance to 100, where the warning replaces it.
        GestureBalancePersister[s.app] = Finite(101)
        assertEquals(R.id.info_message,prompt().first)
        s.tap(pad,at)
        assertEquals(R.id.warning_message to "Only 100 gestures left. Open the app to get more.",prompt())
        GestureCounterPersister[s.app] = 526
        GestureBalancePersister[s.app] = Finite(300)
        // At 526 the count is outside the rating range, and 300 is no low balance, so only the
        // dismiss hint is left.
        assertEquals(R.id.dismiss_hint,prompt().first)
        // a gesture the system cancels while the user touches the screen warns of nothing, one the
        // user did not touch does (the first touch seen is the gesture's own)
        val watcher = s.views.single {it.lp.flags and WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH != 0}
        s.play(0)
        for ((i,touches) in listOf(2,1).withIndex())
        {
            s.tap(pad,at)
            repeat(touches) {s.touch(watcher,MotionEvent.ACTION_OUTSIDE,at)}
            // dispatched[0] is the tap made at 101, so the cancelled gestures are entries 1 and 2.
            // Cancelling with two outside touches means the user touched the screen, so no warning
            // appears. Cancelling with one means the touch was the gesture's own, so the user is
            // warned.
            s.dispatched[i+1].let {it.callback().onCancelled(it.description())}
            s.idle(300)
            assertEquals(if (touches > 1) "Drag the cursor to the bottom to hide it" else "Android stopped a gesture. Please try again.",prompt().second)
        }
    }

    @Test
    fun usedUpBalanceMinimizesAndOpensBegForMoney()
    {
        // the gesture that spends the last one is replayed, one made with none left is dropped
        GestureBalancePersister[s.app] = Finite(1)
        // Balance 1: the first tap spends it and is dispatched. The second tap, with none left, is
        // dropped, so the count stays 1. Both times the pad is minimized and the beg screen is
        // opened.
        repeat(2) {
            s.tap(s.maximize(),at)
            assertEquals(1,s.dispatched.size)
            assertEquals(View.GONE,s.maximized.visibility)
            assertEquals(BegForMoneyActivity::class.java.name,shadowOf(s.app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun bindingsWithoutMoveFallBackToDefaults()
    {
        val pad = s.maximize()
        // These bindings leave nothing that moves the cursor, so they are rejected with a toast
        // and the defaults are used instead.
        TrackpadGestureBindingsPersister[s.app] = TrackpadGestureBindingsPersister.defaultValue.copy(dragAction = SerializableOpt.some(Drag.Gesture()))
        assertEquals(s.app.getString(R.string.trackpad__fallback_to_default_trackpad_configuration),ShadowToast.getTextOfLatestToast())
        s.drag(pad,at,at+Xy(0f,-30f))
        // Under the defaults, the upward drag moves the cursor and dispatches nothing.
        assertTrue(s.dispatched.isEmpty() && s.cursor.y < 234f-60f)
    }
}
