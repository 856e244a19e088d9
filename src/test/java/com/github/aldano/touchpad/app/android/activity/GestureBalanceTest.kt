package com.github.aldano.touchpad.app.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.persist.CanLoadVideoAdPersister
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister.Model.Finite
import com.github.aldano.touchpad.app.android.persist.HasRatedAppViaDialogPersister
import com.github.aldano.touchpad.app.android.service.AppService
import com.github.aldano.touchpad.app.android.service.BillingClientFacade
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GestureBalanceTest
{
    private val app = RuntimeEnvironment.getApplication()
    // Cleanup callbacks in the order things were opened; tearDown walks them backwards, so the
    // newest screen or service is destroyed first.
    private val toClose = mutableListOf<()->Unit>()

    @After
    fun tearDown()
    {
        toClose.asReversed().forEach {it()}
        // purchases is set on the class itself, so it outlives a test unless it is cleared here.
        BillingClient.purchases = emptyList()
    }

    // Runs every task queued on the main looper, so posted UI updates and listener callbacks land
    // before the next assertion.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <A:Activity> open(activityClass:Class<A>,intent:Intent):A
    {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its listeners are live before the test uses it.
        val controller = Robolectric.buildActivity(activityClass,intent).setup()
        toClose += {controller.destroy()}
        idle()
        return controller.get()
    }

    // single() fails the test if the screen holds no MainPreferencesFragment, or more than one.
    private fun settings() = open(SettingsActivity::class.java,SettingsActivity.toIntent(SettingsActivity.Params.AppSettings()).toIntent(app))
        .supportFragmentManager.fragments.filterIsInstance<MainPreferencesFragment>().single()

    private fun begForMoney() = open(BegForMoneyActivity::class.java,BegForMoneyActivity.toIntent(0).toIntent(app))

    // The !! makes a missing preference key fail right here, not later as a confusing null.
    private fun MainPreferencesFragment.pref(key:Int) = findPreference<Preference>(getString(key))!!

    /** the system's part: the service intent the app started last goes to a real AppService */
    private fun deliverStartedService()
    {
        // The sequence drains every recorded start until nextStartedService gives null, and keeps
        // only the newest. If nothing was started, last() throws.
        val intent = generateSequence {shadowOf(app).nextStartedService}.last()
        val service = Robolectric.setupService(AppService::class.java)
        toClose += {service.onDestroy()}
        service.onStartCommand(intent,0,1)
        idle()
    }

    @Test
    fun lowBalanceOpensBegForMoneyWhereRatingGives1500()
    {
        GestureBalancePersister[app] = Finite(100)
        val settings = settings()
        assertEquals("100 gestures left",settings.pref(R.string.pref__point_balance__key).summary)

        // Opening settings at a balance of 100 recorded a start of the beg screen; that recorded
        // intent is opened here. Rating then adds 1500, so 100 becomes 1600, and the screen
        // closes.
        val beg = open(BegForMoneyActivity::class.java,shadowOf(app).nextStartedActivity)
        val rate = beg.findViewById<Button>(R.id.button__rate_app)
        rate.performClick()
        assertEquals(Finite(1600),GestureBalancePersister[app])
        assertFalse(rate.isEnabled)
        assertTrue(beg.isFinishing)
        assertEquals("1600 gestures left",settings.pref(R.string.pref__point_balance__key).summary)
    }

    @Test
    fun watchingAnAdDisablesItsButtonUntilTheAdFlowEnds()
    {
        val watchAd = settings().pref(R.string.pref__watch_ad__key)
        // The click disables the preference until AppService answers. With no ad loaded, the
        // answer is a failure toast, a stored false flag and a re-enabled button.
        watchAd.performClick()
        assertFalse(watchAd.isEnabled)
        deliverStartedService()
        assertEquals(app.getString(R.string.admob__video_failed_to_load),ShadowToast.getTextOfLatestToast())
        assertFalse(CanLoadVideoAdPersister[app])
        assertTrue(watchAd.isEnabled)

        val beg = begForMoney()
        val viewAd = beg.findViewById<Button>(R.id.button__view_ad)
        val progress = beg.findViewById<ProgressBar>(R.id.progress_bar__view_ad)
        viewAd.performClick()
        assertFalse(viewAd.isEnabled)
        assertEquals(View.VISIBLE,progress.visibility)
        deliverStartedService()
        assertTrue(viewAd.isEnabled)
        assertEquals(View.GONE,progress.visibility)
        // No gestures were earned, so the beg screen stays open.
        assertFalse(beg.isFinishing)
    }

    @Test
    fun buyingIsAnsweredUnpaidAndOnlyAPurchaseMakesTheBalanceInfinite()
    {
        val settings = settings()
        val balance = settings.pref(R.string.pref__point_balance__key)
        val buy = settings.pref(R.string.pref__pro_version__key)
        // With no purchase the click changes nothing: the balance keeps its starting 250 and the
        // button stays enabled.
        buy.performClick()
        assertEquals(Finite(250),GestureBalancePersister[app])
        assertEquals("250 gestures left",balance.summary)
        assertTrue(buy.isEnabled)

        BillingClient.purchases = listOf(Purchase(BillingClientFacade.SKU__PRO_VERSION))
        assertEquals("Unlimited gestures left",balance.summary)
        assertFalse(buy.isEnabled)
        assertFalse(settings.pref(R.string.pref__watch_ad__key).isEnabled)

        // the finite balance was kept for when the purchase is gone
        BillingClient.purchases = emptyList()
        assertEquals("250 gestures left",balance.summary)
    }

    @Test
    fun begForMoneyRulesAndThePromptThreshold()
    {
        GestureBalancePersister[app] = Finite(101)
        settings()
        // 101 is above the prompt threshold, so opening settings starts no beg screen.
        assertNull(shadowOf(app).nextStartedActivity)

        HasRatedAppViaDialogPersister[app] = true
        val beg = begForMoney()
        // Rating was already recorded, so the rate button starts disabled.
        assertFalse(beg.findViewById<Button>(R.id.button__rate_app).isEnabled)
        // it closes once the balance is above the one it opened with, not on a drop
        GestureBalancePersister[app] = Finite(100)
        assertFalse(beg.isFinishing)
        // The screen opened with 101 stored, so 100 keeps it open and 102 closes it.
        GestureBalancePersister[app] = Finite(102)
        assertTrue(beg.isFinishing)
    }

    @Test
    fun balanceIsNeverNegativeAndBadDataFallsBackToTheStart()
    {
        GestureBalancePersister[app] = Finite(-3)
        // A negative balance is stored as 0.
        assertEquals(Finite(0),GestureBalancePersister[app])
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(GestureBalancePersister::class.qualifiedName,"not a stored balance").commit()
        assertEquals(Finite(250),GestureBalancePersister[app])
    }
}
