/*
 * Checks the tutorial checklist. Each step is enabled only once the step before it is done, and
 * its checkbox follows what the trackpad service reports. The click steps count only when made
 * through the cursor, and finishing stores completion and opens MainActivity. The service is
 * played by setting AppService's bound flag, setting Cursor.isShowing and calling Cursor's
 * listeners directly. Progress is read and written through the progress persister, and the gesture
 * bindings and sensitivities are checked while the tutorial runs.
 */
package com.github.aldano.touchpad.app.android.activity

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import com.github.aldano.androidlib.cannotopenlinkdialog.CannotOpenLinkActivity
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.Links
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister as Bindings
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureSensitivitiesPersister as Sensitivities
import com.github.aldano.touchpad.app.android.persist.TutorialCompletedPersister
import com.github.aldano.touchpad.app.android.persist.TutorialProgressPersister as Progress
import com.github.aldano.touchpad.app.android.service.AppService
import com.github.aldano.touchpad.app.android.service.Cursor
import com.github.aldano.touchpad.app.android.util.Xy
import com.github.aldano.touchpad.app.android.util.XyBounds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChecklistTutorialActivityTest
{
    private val app get() = Tut.app
    private lateinit var tutorial:ChecklistTutorialActivity

    @Before
    fun start()
    {
        tutorial = Tut.start(ChecklistTutorialActivity.toIntent(0).toIntent(app))
    }

    @After
    fun tearDown() = Tut.closeAll()

    private fun view(id:Int) = tutorial.findViewById<View>(id)
    private fun checked(id:Int) = tutorial.findViewById<CheckBox>(id).isChecked
    private fun click(id:Int) = view(id).performClick()
    private fun assertToast(id:Int) = assertEquals(app.getString(id),ShadowToast.getTextOfLatestToast())
    // Applies update to the stored progress and stores the result, as if the user had done those
    // steps.
    private fun learned(update:Progress.Model.()->Progress.Model) = Progress.set(app,Progress[app].update())
    private val progressBar get() = tutorial.findViewById<ProgressBar>(R.id.progress_bar__dismissed_amount).progress

    // what the trackpad service reports: bound or not, its cursor shows or not, starts moving, moves to y
    private fun bound(isBound:Boolean) = AppService.Companion._IsBound.set(app,isBound)
    private fun cursorShows(isShowing:Boolean) = run {Cursor.isShowing.value = isShowing}
    // Copies the listeners before calling them, so a listener that adds or removes listeners
    // during the call does not disturb the iteration.
    private fun moveStarts() = Cursor.listeners.toList().forEach {it.onMoveStart()}
    // The bounds span y from 0 to 1000, so the y values used below range from the top to the
    // bottom edge.
    private fun moveTo(y:Float) = Cursor.listeners.toList().forEach {it.onCentralCursorXyChanged(Xy(0f,y),XyBounds(0f..500f,0f..1000f))}

    @Test
    fun eachStepEnablesTheNextUntilTheTutorialIsFinished()
    {
        // The trackpad step stays disabled until accept is clicked.
        assertFalse(view(R.id.button__turn_on_trackpad).isEnabled)
        click(R.id.button__accept)
        assertTrue(checked(R.id.checkbox__telemetry))

        click(R.id.button__turn_on_trackpad)
        // The button only asks AppService to toggle the trackpad; the step is checked once the
        // service reports bound.
        assertTrue(AppService.fromIntent(Tut.startedServices().last()) is AppService.Params.ToggleTrackpad)
        bound(true)
        assertTrue(checked(R.id.checkbox__turn_on_trackpad))

        cursorShows(true)
        assertTrue(checked(R.id.checkbox__show_cursor))
        moveStarts()
        assertTrue(checked(R.id.checkbox__move_cursor))
        // first seen at the bottom edge, the cursor has gone the whole way
        moveTo(1000f)
        assertEquals(100,progressBar)
        moveTo(200f)
        moveTo(100f)
        moveTo(550f)
        // The bar drops from 100 to 50 after these moves, so it does not keep its highest value.
        assertEquals(50,progressBar)
        cursorShows(false)
        assertTrue(checked(R.id.checkbox__dismiss_cursor))

        // Clicked while the cursor is hidden, this step shows a toast and is not counted.
        click(R.id.button__click_cursor)
        assertToast(R.string.activity__checklist_tutorial__must_be_clicked_using_the_trackpad_cursor)
        cursorShows(true)
        click(R.id.button__click_cursor)
        view(R.id.button__long_click_cursor).performLongClick()
        assertTrue(checked(R.id.checkbox__click_cursor) && checked(R.id.checkbox__long_click_cursor))

        click(R.id.button__finish)
        assertTrue(TutorialCompletedPersister[app] && tutorial.isFinishing)
        assertEquals(MainActivity::class.java.name,Tut.nextActivityClass())
    }

    @Test
    fun stepsStayLockedUntilTheirPredecessorsAndCountOnlyWithTheCursor()
    {
        bound(true)
        assertFalse(view(R.id.layout__show_cursor).isEnabled)
        click(R.id.button__accept)
        assertTrue(view(R.id.layout__show_cursor).isEnabled)
        assertFalse(view(R.id.layout__dismiss_cursor).isEnabled)

        // hiding the cursor before it moved is no dismissal, and the bar waits for the move too
        cursorShows(true)
        moveTo(900f)
        cursorShows(false)
        assertFalse(Progress[app].userLearnedToDismiss)
        // The cursor moved to 900 without a move start, so the bar stays at 0 and hiding the
        // cursor is no dismissal.
        assertEquals(0,progressBar)

        // Setting the progress directly enables the click step, while finish stays disabled until
        // both clicks are learned.
        learned {copy(userLearnedToMove = true,userLearnedToDismiss = true)}
        assertTrue(view(R.id.button__click_cursor).isEnabled)
        assertFalse(view(R.id.button__finish).isEnabled)
        click(R.id.button__click_cursor)
        view(R.id.button__long_click_cursor).performLongClick()
        // The cursor is hidden here, so neither the long click nor the plain click on this button
        // counts, and the toast asks for a long click through the cursor.
        click(R.id.button__long_click_cursor)
        assertToast(R.string.activity__checklist_tutorial__must_be_long_clicked_using_the_trackpad_cursor)
        assertFalse(Progress[app].userLearnedToClick || Progress[app].userLearnedToLongClick)
        learned {copy(userLearnedToClick = true,userLearnedToLongClick = true)}
        assertTrue(view(R.id.button__finish).isEnabled)

        // the trackpad step follows the service both ways
        bound(false)
        // Once the service is unbound, the trackpad step is unchecked again and the show-cursor
        // step is locked again.
        assertFalse(checked(R.id.checkbox__turn_on_trackpad) || view(R.id.layout__show_cursor).isEnabled)
    }

    @Test
    fun bindingsAreDragToMoveOnlyUntilTheUserLearnedToDismiss()
    {
        val dragToMove = Bindings[app]
        // While the tutorial runs, the tap gestures and the double-tap and long-tap drags have no
        // action, and plain drag moves the cursor.
        assertEquals(listOf(null,null,null,null,null),with(dragToMove) {listOf(tapAction,doubleTapAction,longTapAction,doubleTapDragAction,longTapDragAction).map {it.opt}})
        assertTrue(dragToMove.dragAction.opt is Bindings.Model.Drag.Move)
        assertEquals(Sensitivities.Model(0.6f,0f,0f,0f),Sensitivities[app])

        learned {copy(userLearnedToMove = true,userLearnedToDismiss = true)}
        // Once the user has learned to move and dismiss, bindings and sensitivities both go back
        // to their defaults.
        assertEquals(Bindings.defaultValue to Sensitivities.defaultValue,Bindings[app] to Sensitivities[app])

        // once completed, the user's own bindings stay
        TutorialCompletedPersister[app] = true
        Bindings[app] = dragToMove
        learned {copy(userLearnedToClick = true)}
        // After completion, further progress leaves the stored bindings as the user set them.
        assertEquals(dragToMove,Bindings[app])
    }

    @Test
    fun videoAndPrivacyLinksOpenOrFallBackToCannotOpenLink()
    {
        click(R.id.watch_youtube_video)
        val video = Tut.nextActivity()!!
        // The video opens as a VIEW intent for the video link.
        assertEquals(Intent.ACTION_VIEW to Links.youtube(app),video.action to video.dataString)

        // With checkActivities on, the privacy link cannot open, so the app falls back to
        // CannotOpenLinkActivity carrying the same link.
        shadowOf(app).checkActivities(true)
        click(R.id.button__privacy_policy)
        assertEquals(Links.privacyPolicy(app),CannotOpenLinkActivity.fromIntent(Tut.nextActivity()!!).link)
    }
}
