/*
 * Checks the screen for gesture bindings, sensitivities and timeouts. It must show the stored
 * values, store each change the user makes, show changes stored elsewhere without writing them
 * back, and fall back to the defaults when stored data cannot be read. With real spinner
 * selection, spinners report a selection only at layout, so every selection or outside change is
 * followed by layOut before the checks. The controller is kept so that tearDown can destroy the
 * activity.
 */
package com.github.aldano.touchpad.app.android.activity

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.widget.SeekBar
import android.widget.Spinner
import androidx.preference.PreferenceManager
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.androidlib.seekbar.SeekBarWithFeedback
import com.github.aldano.lib.optional.SerializableOpt
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.persist.*
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister.Model.Drag
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister.Model.Tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.Serializable
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConfigureTrackpadBindingsActivityTest
{
    private val app = RuntimeEnvironment.getApplication()
    // Only start sets this, so tearDown checks isInitialized for tests that never start the
    // activity or fail before it starts.
    private lateinit var controller:ActivityController<ConfigureTrackpadBindingsActivity>

    /** a real Spinner tells of a selection only when it changed, at layout; Robolectric's shadow would on every setSelection */
    @Before
    fun useRealSpinnerSelection()
    {
        System.setProperty("robolectric.useRealSpinnerSelection","true")
    }

    @After
    fun tearDown()
    {
        if (::controller.isInitialized) controller.destroy()
        // Cleared so that the property does not carry over into other tests run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    private fun start():ConfigureTrackpadBindingsActivity
    {
        controller = Robolectric.buildActivity(ConfigureTrackpadBindingsActivity::class.java,
            ConfigureTrackpadBindingsActivity.toIntent(0).toIntent(app)).setup()
        layOut()
        return controller.get()
    }

    // Runs main-looper work that falls due within one second, which covers pending layout and the
    // spinner callbacks it triggers.
    private fun layOut() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun Activity.spinner(id:Int) = findViewById<Spinner>(id)
    private fun Activity.slider(id:Int) = findViewById<SeekBarWithFeedback>(id)

    /** the user moves the slider one step to the right, as with the D-pad */
    private fun SeekBarWithFeedback.stepRight() =
        findViewById<SeekBar>(com.github.aldano.androidlib.R.id.androidlib__seek_bar)
            .onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_RIGHT))

    @Test
    fun showsAndStoresTheBindings()
    {
        TrackpadGestureBindingsPersister[app] = TrackpadGestureBindingsPersister.defaultValue.copy(
            doubleTapAction = SerializableOpt.some(Tap.MinimizeTrackpad()))
        TrackpadGestureSensitivitiesPersister[app] = TrackpadGestureSensitivitiesPersister.defaultValue.copy(moveSensitivity = 1.5f)
        val activity = start()
        // MinimizeTrackpad, stored above, shows at position 3 of the double-tap spinner.
        assertEquals(3,activity.spinner(R.id.spinner__double_tap).selectedItemPosition)
        // A sensitivity of 1.5 shows as 150, so the slider works in hundredths.
        assertEquals(150,activity.slider(R.id.seekbar__move_sensitivity).progress.get(Unit))

        // Position 3 of the long-tap-drag spinner stores Pinch, and the double-tap binding stored
        // earlier stays as it was.
        activity.spinner(R.id.spinner__long_tap_drag).setSelection(3)
        layOut()
        assertEquals(TrackpadGestureBindingsPersister.defaultValue.copy(
            doubleTapAction = SerializableOpt.some(Tap.MinimizeTrackpad()),
            longTapDragAction = SerializableOpt.some(Drag.Pinch())),TrackpadGestureBindingsPersister[app])

        activity.slider(R.id.seekbar__move_sensitivity).stepRight()
        // One step right from 150 stores 1.75, so a step on this slider is 25 hundredths.
        assertEquals(1.75f,TrackpadGestureSensitivitiesPersister[app].moveSensitivity)
        val timeout = activity.slider(R.id.seekbar__double_tap_timeout)
        timeout.stepRight()
        // The timeout is stored as the slider's own value, with no scaling.
        assertEquals(timeout.progress.get(Unit).toLong(),TrackpadGestureTimeoutsPersister[app].doubleTapTimeout)

        // The home button finishes the activity and goes up to SettingsActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
        assertEquals(SettingsActivity::class.java.name,shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun changesMadeElsewhereShowWithoutBeingSavedBack()
    {
        val activity = start()
        TrackpadGestureSensitivitiesPersister[app] = TrackpadGestureSensitivitiesPersister.defaultValue.copy(dragSensitivity = 0.333f)
        TrackpadGestureBindingsPersister[app] = TrackpadGestureBindingsPersister.defaultValue.copy(tapAction = SerializableOpt.none())
        layOut()
        // 0.333 shows as 33 while the store keeps 0.333 exactly, so showing the rounded value does
        // not write it back.
        assertEquals(33,activity.slider(R.id.seekbar__drag_sensitivity).progress.get(Unit))
        assertEquals(0.333f,TrackpadGestureSensitivitiesPersister[app].dragSensitivity)
        // An empty tap action shows as position 0, and the store keeps it empty.
        assertEquals(0,activity.spinner(R.id.spinner__tap).selectedItemPosition)
        assertEquals(SerializableOpt.none<Tap>(),TrackpadGestureBindingsPersister[app].tapAction)
    }

    @Test
    fun badStoredDataFallsBackToTheDefaults()
    {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app).edit()
        // Each persister's data is replaced with text under its qualified class name, text that
        // none of them can decode.
        listOf(TrackpadGestureBindingsPersister,TrackpadGestureSensitivitiesPersister,TrackpadGestureTimeoutsPersister,
            ReplayPaintConfigPersister,TrackpadBorderThicknessPersister,TrackpadBorderScreenPaddingPersister,
            TrackpadMinimizedSizePersister,ServiceEnabledPersister,NotificationShortcutPersister,LegalStuffAcceptedPersister)
            .forEach {prefs.putString(it::class.qualifiedName,"not stored data")}
        prefs.commit()
        val activity = start()
        assertEquals(TrackpadGestureBindingsPersister.defaultValue,TrackpadGestureBindingsPersister[app])
        assertEquals(TrackpadGestureSensitivitiesPersister.defaultValue,TrackpadGestureSensitivitiesPersister[app])
        // The timeouts fall back to systemDefaults rather than to a defaultValue.
        assertEquals(TrackpadGestureTimeoutsPersister.systemDefaults,TrackpadGestureTimeoutsPersister[app])
        assertEquals(250,activity.slider(R.id.seekbar__long_press_timeout).progress.get(Unit))
        // The expected fallbacks are listed in the same order as the getters they are compared
        // with.
        assertEquals(listOf(64f,10,0,110,true,NotificationShortcutPersister.Value.NO_NOTIFICATION),listOf(
            ReplayPaintConfigPersister[app].paint.strokeWidth,TrackpadBorderThicknessPersister[app],TrackpadBorderScreenPaddingPersister[app],
            TrackpadMinimizedSizePersister[app],ServiceEnabledPersister[app],NotificationShortcutPersister[app]))
        assertFalse(LegalStuffAcceptedPersister[app])
        // a stored shortcut number that no choice has
        val unknownShortcut = Class.forName(NotificationShortcutPersister::class.java.name+"\$ModelV0")
            .getDeclaredConstructor(Int::class.java).apply {isAccessible = true}.newInstance(7) as Serializable
        prefs.putString(NotificationShortcutPersister::class.qualifiedName,unknownShortcut.encodeToString()).commit()
        // A number with no matching choice reads as NO_NOTIFICATION.
        assertEquals(NotificationShortcutPersister.Value.NO_NOTIFICATION,NotificationShortcutPersister[app])
    }
}
