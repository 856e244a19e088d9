/*
 * Tests drive AppService through the Svc helpers, under a shadow that makes it look connected as
 * an accessibility service, and check when the trackpad shows, the commands it answers and the
 * toasts it makes. Persisted flags and static counters are set before or during each test.
 * Svc.closeAll resets them afterwards. One test swaps in a shadow whose global actions all fail.
 */
package com.github.aldano.touchpad.app.android.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.ShadowConnectedAccessibilityService
import com.github.aldano.touchpad.app.android.activity.ActivateAccessibilityServiceActivity
import com.github.aldano.touchpad.app.android.activity.ChecklistTutorialActivity
import com.github.aldano.touchpad.app.android.persist.*
import com.github.aldano.touchpad.app.android.service.Svc.app
import com.github.aldano.touchpad.app.android.service.Svc.command
import com.github.aldano.touchpad.app.android.service.Svc.trackpadShown
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowToast

/** a connected service whose global actions the system refuses */
@Implements(AccessibilityService::class)
class ShadowRefusingAccessibilityService:ShadowAccessibilityService()
{
    /**
     * Reports the same service info as the connected shadow, so the service still counts as
     * connected.
     */
    @Implementation
    protected fun getServiceInfo() = ShadowConnectedAccessibilityService.serviceInfo

    /**
     * Every global action is refused.
     */
    @Implementation
    override fun performGlobalAction(action:Int) = false
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows=[ShadowConnectedAccessibilityService::class])
class AppServiceTest
{
    @After
    fun tearDown() = Svc.closeAll()

    // Null when no toast has been shown.
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun trackpadShowsWhileBoundAndEnabledAndGoesWhenTurnedOff()
    {
        // With the tutorial completed, the trackpad follows only the bound and enabled state.
        // Turning it off shows no toast.
        TutorialCompletedPersister[app] = true
        val service = Svc.connected()
        assertTrue(trackpadShown(service))
        ServiceEnabledPersister[app] = false
        assertFalse(trackpadShown(service))
        assertNull(toast())
    }

    @Test
    fun beforeTheTutorialIsCompletedTheTrackpadShowsOnlyWithTheTutorialAndToastsWhenItGoes()
    {
        val service = Svc.connected()
        assertFalse(trackpadShown(service))
        // Before completion, the trackpad shows only while the tutorial has been resumed at least
        // once more than it was paused away. When the count drops to 0, the trackpad hides and a
        // toast explains why.
        ChecklistTutorialActivity.resumedCount.value = 1
        assertTrue(trackpadShown(service))
        ChecklistTutorialActivity.resumedCount.value = 0
        assertFalse(trackpadShown(service))
        assertEquals(app.getString(R.string.trackpad__finish_tutorial_to_use_elsewhere),toast())
    }

    @Test
    fun landscapeHidesTheTrackpadOnlyWhenThatIsSet()
    {
        TutorialCompletedPersister[app] = true
        HideInLandscapeModePersister[app] = true
        val service = Svc.connected()
        // The qualifier switches the configuration to landscape.
        RuntimeEnvironment.setQualifiers("+land")
        // the system lays the overlay windows out again after the rotation
        Svc.windows(service).forEach {it.viewTreeObserver.dispatchOnGlobalLayout()}
        assertFalse(trackpadShown(service))
        HideInLandscapeModePersister[app] = false
        assertTrue(trackpadShown(service))
    }

    @Test
    fun commandsToggleTheTrackpadRefreshTheBoundFlagAndOpenQuickSettings()
    {
        ServiceEnabledPersister[app] = false
        AppService.Companion._IsBound[app] = true
        val service = Svc.created()
        // UpdateIsBound overwrites the stored flag with the real state: the service is created but
        // not connected, so true becomes false.
        command(service,AppService.Params.UpdateIsBound())
        assertFalse(AppService.isBound[app])
        command(service,AppService.Params.ToggleTrackpad())
        assertTrue(ServiceEnabledPersister[app])
        // Toggling while not connected stores enabled and opens the accessibility activation
        // screen. A start from a service context needs FLAG_ACTIVITY_NEW_TASK.
        shadowOf(app).nextStartedActivity.run {
            assertEquals(ActivateAccessibilityServiceActivity::class.java.name,component!!.className)
            assertTrue(flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }

        Svc.connected(service)
        AppService.Companion._IsBound[app] = false
        // Once connected, the flag flips to true, and toggling only disables.
        command(service,AppService.Params.UpdateIsBound())
        assertTrue(AppService.isBound[app])
        command(service,AppService.Params.ToggleTrackpad())
        assertFalse(ServiceEnabledPersister[app])
        assertNull(shadowOf(app).nextStartedActivity)
        command(service,AppService.Params.OpenQuickSettings())
        // Quick settings are opened as a global action of the accessibility service.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS),shadowOf(service).globalActionsPerformed)
        assertNull(toast())
    }

    @Test
    @Config(shadows=[ShadowRefusingAccessibilityService::class])
    fun openQuickSettingsToastsWhenTheSystemRefuses()
    {
        command(Svc.connected(),AppService.Params.OpenQuickSettings())
        assertEquals(app.getString(R.string.app_service__failed_top_ope_quick_settings),toast())
    }

    @Test
    fun showAdWithNoAdStoresTheFlagToastsAndTellsTheCaller()
    {
        // With no ad to show, the service stores that ads cannot load, toasts, and broadcasts the
        // caller's action so the caller can end its flow.
        command(Svc.connected(),AppService.Params.ShowAd("test.AD_FINISHED"))
        assertFalse(CanLoadVideoAdPersister[app])
        assertEquals(app.getString(R.string.admob__video_failed_to_load),toast())
        assertEquals(listOf("test.AD_FINISHED"),shadowOf(app).broadcastIntents.map {it.action})
    }
}
