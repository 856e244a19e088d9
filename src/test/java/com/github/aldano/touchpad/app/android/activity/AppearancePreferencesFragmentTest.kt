/*
 * Checks the cursor and trackpad appearance settings. Each slider and each colour preference must
 * store its value and show it again after the screen reopens. Cancelling the colour dialog stores
 * nothing, and picking a cursor image updates the stored value, the row's preview and a running
 * cursor. row reads the bound list item of a preference, which is why the screen is made tall
 * enough for every row to be bound. slide and pickColour act as a user would, through key steps
 * and dialog buttons.
 */
package com.github.aldano.touchpad.app.android.activity

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.SeekBar
import androidx.preference.Preference
import androidx.preference.PreferenceGroupAdapter
import com.github.aldano.androidlib.seekbar.SeekBarWithFeedback
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.ShadowConnectedAccessibilityService
import com.github.aldano.touchpad.app.android.persist.*
import com.github.aldano.touchpad.app.android.service.ConnectedService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

// tall enough that every preference row is bound
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class AppearancePreferencesFragmentTest:SettingsTesting(SettingsActivity.Params.CursorSettings())
{

    /**
     * Maps the preference to its adapter position and then to the view holder at that position;
     * the !! fails when that row is not laid out.
     */
    private fun row(keyResId:Int):View
    {
        val list = fragment.listView
        return list.findViewHolderForAdapterPosition((list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(pref<Preference>(keyResId)))!!.itemView
    }

    private fun bar(keyResId:Int) = row(keyResId).findViewById<SeekBarWithFeedback>(R.id.androidlib__seek_bar_with_feedback)

    /** one key step, as a user moves a bar; gives the value then shown */
    private fun slide(bar:SeekBarWithFeedback):Int
    {
        val seekBar = bar.findViewById<SeekBar>(R.id.androidlib__seek_bar)
        // Steps right unless the bar is already at its maximum, so the value always changes by one
        // step in one direction or the other.
        val key = if (seekBar.progress < seekBar.max) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        seekBar.onKeyDown(key,KeyEvent(KeyEvent.ACTION_DOWN,key))
        // Reads the value from the feedback bar rather than from the raw SeekBar, so the result is
        // the value the user sees.
        return bar.progress.value
    }

    /** moves the red channel in the colour dialog and presses [button]; gives the colour the dialog showed */
    private fun pickColour(keyResId:Int,button:Int):Int
    {
        pref<Preference>(keyResId).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Moving the red channel changes the colour, so the colour read next differs from the
        // stored one.
        slide(dialog.findViewById(R.id.androidlib__color__red))
        val shown = (dialog.findViewById<View>(R.id.androidlib__color_swatch).background as ColorDrawable).color
        dialog.getButton(button).performClick()
        idle()
        return shown
    }

    private fun swatch(keyResId:Int) = (row(keyResId).findViewById<View>(R.id.androidlib__color_swatch).background as ColorDrawable).color

    @Test
    fun slidersAndColoursStoreAndShowAgain()
    {
        val sliders = mapOf<Int,()->Int>(
            R.string.pref__floating_icon__size__key to {TrackpadMinimizedSizePersister[app]},
            R.string.pref__cursor__size__key to {CursorConfigPersister[app].cursorSize.value},
            R.string.pref__move_stroke_width__key to {CursorConfigPersister[app].movePaint.strokeWidth.toInt()},
            R.string.pref__drag_stroke_width__key to {CursorConfigPersister[app].dragPaint.strokeWidth.toInt()},
            R.string.pref__gesture_playback_stroke_width__key to {ReplayPaintConfigPersister[app].paint.strokeWidth.toInt()},
            R.string.pref__border__stroke_width__key to {TrackpadBorderThicknessPersister[app]},
            R.string.pref__border__screen_padding__key to {TrackpadBorderScreenPaddingPersister[app]},
            // all eight radii, single() fails where they differ
            R.string.pref__border__corner_radii__key to {TrackpadCornerRadiiPersister[app].run {
                setOf(topLeftXCornerRadius,topLeftYCornerRadius,topRightXCornerRadius,topRightYCornerRadius,
                    bottomLeftXCornerRadius,bottomLeftYCornerRadius,bottomRightXCornerRadius,bottomRightYCornerRadius).single().toInt()}})
        val colours = mapOf<Int,()->Int>(
            R.string.pref__cursor__color__key to {CursorConfigPersister[app].cursorColor},
            R.string.pref__move_color__key to {CursorConfigPersister[app].movePaint.color},
            R.string.pref__drag_color__key to {CursorConfigPersister[app].dragPaint.color},
            R.string.pref__gesture_playback_color__key to {ReplayPaintConfigPersister[app].paint.color})
        // Each slider's stored value must change with one step, and the value the bar then shows
        // is kept for comparison after reopening.
        val slid = sliders.mapValues {(key,stored) -> stored().let {before -> slide(bar(key)).also {assertNotEquals(before,it)}}}
        val picked = colours.mapValues {pickColour(it.key,DialogInterface.BUTTON_POSITIVE)}
        reopen()
        // The store and the rebuilt bar must both hold the slid value; putting them in one list
        // shows both when the check fails.
        sliders.forEach {(key,stored) -> assertEquals(listOf(slid[key],slid[key]),listOf(stored(),bar(key).progress.value))}
        colours.forEach {(key,stored) -> assertEquals(listOf(picked[key],picked[key]),listOf(stored(),swatch(key)))}
    }

    @Test
    fun colourDialogCancelStoresNothing()
    {
        val before = CursorConfigPersister[app].cursorColor
        // The dialog did show a new colour, so only the negative button can be keeping the store
        // and the swatch at the old colour.
        assertNotEquals(before,pickColour(R.string.pref__cursor__color__key,DialogInterface.BUTTON_NEGATIVE))
        assertEquals(listOf(before,before),listOf(CursorConfigPersister[app].cursorColor,swatch(R.string.pref__cursor__color__key)))
    }

    @Test
    @Config(shadows = [ShadowConnectedAccessibilityService::class])
    fun cursorImagePickerStoresAndPreviewAndRunningCursorShow()
    {
        // Its views include the solo cursor and both pinch cursors, so three images are compared.
        val running = ConnectedService()
        // the images of the solo cursor and both pinch cursors
        fun cursorImages() = running.views.mapNotNull {it.findViewById<ImageView>(R.id.cursor)}.map {shadowOf(it.drawable).createdFromResId}
        try
        {
            // Image 4 is the one clicked in the grid below, and assertFalse makes sure it is not
            // already shown before the pick.
            val choice = CursorImagePickerDialog.cursorImages[4].value
            assertFalse(choice in cursorImages())
            pref<Preference>(R.string.pref__cursor__image__key).performClick()
            val picker = Robolectric.buildActivity(CursorImagePickerDialog::class.java,shadowOf(app).nextStartedActivity).setup().get()
            // Position and id are both 4, matching the chosen image.
            picker.findViewById<GridView>(R.id.grid_view__cursor_images).performItemClick(null,4,4)
            idle()
            assertTrue(picker.isFinishing)
            assertEquals(choice,CursorConfigPersister[app].cursorDrawableResId.value)
            assertEquals(choice,shadowOf(row(R.string.pref__cursor__image__key).findViewById<View>(R.id.cursor_preview).background).createdFromResId)
            assertEquals(listOf(choice,choice,choice),cursorImages())
        }
        finally
        {
            // Closes the running service even when an assertion fails, so its views do not outlive
            // this test.
            running.close()
        }
    }
}
