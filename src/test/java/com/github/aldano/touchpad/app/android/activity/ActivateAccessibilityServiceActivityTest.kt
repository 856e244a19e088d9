/*
 * Checks the activity that sends the user to the accessibility settings. It opens the settings,
 * shows a toast when they cannot open, and leaves for MainActivity once AppService is bound. The
 * shadow lets a test make the service connected by setting serviceInfo and then calling
 * onServiceConnected. A service built by a test is kept, so tearDown can unbind and destroy it.
 */
package com.github.aldano.touchpad.app.android.activity

import android.accessibilityservice.AccessibilityServiceInfo
import android.provider.Settings
import android.view.View
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.ShadowConnectedAccessibilityService
import com.github.aldano.touchpad.app.android.service.AppService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowConnectedAccessibilityService::class])
class ActivateAccessibilityServiceActivityTest
{
    private val app get() = Tut.app
    // Set only by the test that builds a real AppService; it stays null otherwise, and tearDown
    // then skips it.
    private var service:AppService? = null

    @After
    fun tearDown()
    {
        // Unbinds before destroying, the order in which a bound service ends, and then closes
        // whatever Tut started.
        service?.run {onUnbind(null); onDestroy()}
        Tut.closeAll()
    }

    private fun start() = Tut.start<ActivateAccessibilityServiceActivity>(
        ActivateAccessibilityServiceActivity.toIntent(ActivateAccessibilityServiceActivity.Params()).toIntent(app))

    private fun ActivateAccessibilityServiceActivity.openSettings() =
        findViewById<View>(R.id.button__open_accessibility_settings).performClick()

    @Test
    fun opensTheAccessibilitySettingsAndLeavesForTheAppOnceBound()
    {
        // the unbound service asked to turn the trackpad on sends the user here
        val service = Robolectric.setupService(AppService::class.java).also {service = it}
        AppService.start(app,AppService.Params.ToggleTrackpad())
        // Delivers every recorded start to the service, with start ids counting from 1, so the
        // service handles the toggle request and sends the user to this activity.
        Tut.startedServices().forEachIndexed {i,intent -> service.onStartCommand(intent,0,i+1)}
        val activity = Tut.start<ActivateAccessibilityServiceActivity>(Tut.nextActivity()!!)

        activity.openSettings()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,Tut.nextActivity()!!.action)

        ShadowConnectedAccessibilityService.serviceInfo = AccessibilityServiceInfo()
        // the system connects the service once the user turned it on
        AppService::class.java.getDeclaredMethod("onServiceConnected").apply {isAccessible = true}.invoke(service)
        Tut.idle()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name,Tut.nextActivityClass())
    }

    @Test
    fun withoutSettingsAToastAndTheAppOpensOnlyOnce()
    {
        // With checkActivities on, starting an intent that no activity resolves fails, so the
        // settings cannot open.
        shadowOf(app).checkActivities(true)
        val activity = start()
        activity.openSettings()
        assertEquals(app.getString(R.string.activity__activate_accessibility_service__failed_to_open_settings),
            ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        AppService.Companion._IsBound[app] = true
        assertEquals(MainActivity::class.java.name,Tut.nextActivityClass())
        // Reporting bound a second time must not open MainActivity again.
        AppService.Companion._IsBound[app] = true
        assertNull(Tut.nextActivityClass())

        // opened again while bound, as when coming back from the settings, it closes at once
        assertTrue(start().isFinishing)
    }
}
