/*
 * Tests of the app-settings screen built on SettingsTesting, which opens SettingsActivity with
 * AppSettings and clears the service starts made while opening. Because of that, sent() reads only
 * the commands that the clicks themselves produce. Preferences are looked up by key on each use,
 * so after reopen() the tests read the new screen. The screen only sends commands and stores
 * values; no AppService runs here.
 */
package com.github.aldano.touchpad.app.android.activity

import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.github.aldano.androidlib.cannotopenlinkdialog.CannotOpenLinkActivity
import com.github.aldano.touchpad.app.android.BuildConfig
import com.github.aldano.touchpad.app.android.Links
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.persist.*
import com.github.aldano.touchpad.app.android.service.AppService
import com.github.aldano.touchpad.app.android.service.AppService.Companion._IsBound
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest:SettingsTesting(SettingsActivity.Params.AppSettings())
{
    /**
     * These getters search the current fragment on every access, so after reopen they return the
     * new screen's preferences, not the closed one's.
     */
    private val servicePref get() = pref<SwitchPreference>(R.string.pref__service_enabled__key)
    private val hidePref get() = pref<CheckBoxPreference>(R.string.pref__hide_in_landscape_mode__key)
    private val shortcutPref get() = pref<ListPreference>(R.string.pref__notification_shortcut__key)

    /**
     * nextStartedService removes what it returns, so each call decodes the next command in the
     * order it was sent.
     */
    private fun sent() = AppService.fromIntent(shadowOf(app).nextStartedService)

    /**
     * Gives the activity intent that the click started, or null if it started none.
     */
    private fun click(keyResId:Int):Intent?
    {
        pref<Preference>(keyResId).performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun appSettings()
    {
        // The bound flag is set and the looper idled so the switch shows bound and enabled
        // (enabled is the default here).
        _IsBound[app] = true
        idle()
        assertTrue(servicePref.isChecked)
        servicePref.performClick()
        assertTrue(sent() is AppService.Params.ToggleTrackpad)
        // The switch only asks AppService to toggle. Nothing changes the stored state here, so it
        // stays checked.
        assertTrue(servicePref.isChecked)
        hidePref.performClick()
        assertTrue(HideInLandscapeModePersister[app] && hidePref.isChecked)
        click(R.string.pref__quick_settings_shortcut__key)
        assertTrue(sent() is AppService.Params.OpenQuickSettings)
        shortcutPref.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null,1,1)
        idle()
        assertEquals(NotificationShortcutPersister.Value.PRIMARY_ACTION_IS_TOGGLE_TRACKPAD_SERVICE,NotificationShortcutPersister[app])
        assertEquals(app.getString(R.string.pref__notification_shortcut__entry__toggle_service),shortcutPref.summary)
        assertTrue(SettingsActivity.fromIntent(click(R.string.pref__appearance__key)!!) is SettingsActivity.Params.CursorSettings)
        assertEquals(ConfigureTrackpadBindingsActivity::class.java.name,click(R.string.pref__trackpad__key)!!.component!!.className)
    }

    @Test
    fun helpAndLinks()
    {
        // Feedback opens a chooser around a mailto intent. Its body carries the app version name
        // and the device model.
        val mail = click(R.string.pref__feedback__key)!!.also {assertEquals(Intent.ACTION_CHOOSER,it.action)}
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto",mail.data!!.scheme)
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body,body.contains("app version_name: ${BuildConfig.VERSION_NAME}") && body.contains("model: ${Build.MODEL}"))
        // Each link preference must open exactly the link that Links builds for it.
        mapOf(
            R.string.pref__faq__key to Links.faq(app),
            R.string.preference__forums__key to Links.reddit(app),
            R.string.pref__discord__key to Links.discord(app),
            R.string.pref__play_store__key to Links.playStoreListing(app),
            R.string.preference__more_apps__key to Links.moreApps(app),
            R.string.pref__privacy_policy__key to Links.privacyPolicy(app)).forEach {(key,link) ->
            assertEquals(link,click(key)!!.dataString)
        }
        val share = click(R.string.pref__share__key)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Links.playStoreListing(app),share.getStringExtra(Intent.EXTRA_TEXT))
        val version = pref<Preference>(R.string.pref__version__key).summary
        // the version shown is the one the feedback mail gives
        assertTrue("$version",version.startsWith("${BuildConfig.VERSION_NAME}-"))
        click(R.string.pref__version__key)
        // A click on the version copies the shown string to the clipboard and confirms with a
        // toast.
        assertEquals(version,app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.pref__version__copied_to_clipboard,version),ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storedStateShowsAtOpenAndIsFollowedUntilClose()
    {
        // the switch is on only while bound and enabled
        assertFalse(servicePref.isChecked)
        _IsBound[app] = true
        ServiceEnabledPersister[app] = false
        idle()
        assertFalse(servicePref.isChecked)
        // Two clicks take it on and back off; both the stored value and the checkbox end
        // unchecked.
        repeat(2) {hidePref.performClick()}
        assertFalse(HideInLandscapeModePersister[app] || hidePref.isChecked)
        // A write made straight to the persister reaches the open screen at once.
        HideInLandscapeModePersister[app] = true
        assertTrue(hidePref.isChecked)
        // closed, the old screen follows no more; a new one shows what is stored
        val oldHidePref = hidePref
        reopen {
            HideInLandscapeModePersister[app] = false
            assertTrue(oldHidePref.isChecked)
            NotificationShortcutPersister[app] = NotificationShortcutPersister.Value.PRIMARY_ACTION_IS_OPEN_TRACKPAD_APP
        }
        assertFalse(hidePref.isChecked)
        // "2" is the list value stored for the open-app shortcut.
        assertEquals("2",shortcutPref.value)
        assertEquals(app.getString(R.string.pref__notification_shortcut__entry__open_app),shortcutPref.summary)
    }

    @Test
    fun linkNoAppCanOpenFallsBackToCannotOpenLink()
    {
        // With checkActivities(true), Robolectric refuses activity starts that nothing resolves,
        // so the link falls back to CannotOpenLinkActivity, which carries the link and the
        // preference title.
        shadowOf(app).checkActivities(true)
        val params = CannotOpenLinkActivity.fromIntent(click(R.string.pref__faq__key)!!)
        assertEquals(Links.faq(app),params.link)
        assertEquals(app.getString(R.string.pref__faq__title),params.title)
    }
}
