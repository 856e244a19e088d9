package com.github.aldano.touchpad.app.android.service

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.github.aldano.touchpad.app.android.activity.ActivateAccessibilityServiceActivity
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest
{
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown()
    {
        BillingClient.purchases = emptyList()
    }

    // The queue of recorded starts is drained, so each call sees only the commands sent since the
    // previous call.
    private fun startedCommands() = generateSequence {shadowOf(app).nextStartedService}.map {AppService.fromIntent(it).javaClass}.toList()

    @Test
    fun startUpSetsUpTheStandInsAndEveryResumeAsksAppServiceWhetherItIsBound()
    {
        assertTrue(ShadowLog.getLogsForTag("Fabric").isNotEmpty() && ShadowLog.getLogsForTag("MobileAds").isNotEmpty())
        val activity = Robolectric.buildActivity(ActivateAccessibilityServiceActivity::class.java,
            ActivateAccessibilityServiceActivity.toIntent(ActivateAccessibilityServiceActivity.Params()).toIntent(app)).setup()
        assertEquals(listOf(AppService.Params.UpdateIsBound::class.java),startedCommands())
        activity.pause().resume()
        // Only the resume after pause adds a command; the earlier ones were already drained.
        assertEquals(listOf(AppService.Params.UpdateIsBound::class.java),startedCommands())
        activity.pause().stop().destroy()
    }

    @Test
    fun aProPurchaseReappliesTheGestureBalance()
    {
        assertTrue(GestureBalancePersister[app] is GestureBalancePersister.Model.Finite)
        val balances = mutableListOf<GestureBalancePersister.Model>()
        // The listener is closed by use() once the purchase is set, so it records only the changes
        // that the purchase caused.
        GestureBalancePersister.listen {balances += it.newValue}.use {
            BillingClient.purchases = listOf(Purchase(BillingClientFacade.SKU__PRO_VERSION))
        }
        assertTrue(balances.isNotEmpty() && balances.all {it is GestureBalancePersister.Model.Infinite})
    }
}
