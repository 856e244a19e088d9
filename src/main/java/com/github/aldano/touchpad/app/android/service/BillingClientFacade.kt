package com.github.aldano.touchpad.app.android.service

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.github.aldano.lib.prop.DataProp
import com.github.aldano.lib.prop.value

/**
 * The one place that talks to the billing client: whether the pro version is bought, its listing,
 * and buying it.
 */
class BillingClientFacade private constructor(context:Context):PurchasesUpdatedListener
{
    enum class PurchasedValue
    {
        PURCHASED,NOT_PURCHASED,UNKNOWN
    }

    class Listings(private val skuDetails:List<SkuDetails>)
    {
        fun details(sku:String):SkuDetails? = skuDetails.find {it.sku == sku}
    }

    /**
     * UNKNOWN until the billing client has answered.
     */
    val proVersionPurchased = DataProp(PurchasedValue.UNKNOWN)

    private var listings:Listings? = null
    private val waitingForListings = mutableListOf<(Listings)->Unit>()

    private val billingClient = BillingClient.newBuilder(context).setListener(this).build()

    init
    {
        billingClient.startConnection(object:BillingClientStateListener
        {
            override fun onBillingSetupFinished(responseCode:Int)
            {
                if (responseCode != BillingClient.BillingResponse.OK) return
                billingClient.queryPurchases(BillingClient.SkuType.INAPP).let {
                    onPurchasesUpdated(it.responseCode,it.purchasesList)
                }
                val params = SkuDetailsParams.newBuilder()
                    .setSkusList(listOf(SKU__PRO_VERSION))
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
                billingClient.querySkuDetailsAsync(params) {skuResponseCode,skuDetailsList ->
                    if (skuResponseCode == BillingClient.BillingResponse.OK)
                    {
                        val loaded = Listings(skuDetailsList.orEmpty())
                        listings = loaded
                        // each waiting block runs once
                        generateSequence {waitingForListings.removeFirstOrNull()}.forEach {it(loaded)}
                    }
                }
            }

            override fun onBillingServiceDisconnected()
            {
                // the purchase state stays as last answered
            }
        })
    }

    /**
     * Only an OK answer says anything about the purchases; a cancelled or failed buy leaves the
     * state as it is.
     */
    override fun onPurchasesUpdated(responseCode:Int,purchases:List<Purchase>?)
    {
        if (responseCode != BillingClient.BillingResponse.OK) return
        val purchased = purchases.orEmpty().any {it.sku == SKU__PRO_VERSION}
        proVersionPurchased.value = if (purchased) PurchasedValue.PURCHASED else PurchasedValue.NOT_PURCHASED
    }

    fun buy(activity:Activity,sku:String)
    {
        billingClient.launchBillingFlow(activity,BillingFlowParams.newBuilder()
            .setSku(sku)
            .setType(BillingClient.SkuType.INAPP)
            .build())
    }

    /**
     * runs [block] now if the listings are loaded, else once they are.
     */
    fun doWhenListingsLoaded(block:(Listings)->Unit)
    {
        listings?.let(block) ?: waitingForListings.add(block)
    }

    companion object
    {
        const val SKU__PRO_VERSION = "pro_version"

        private var instance:BillingClientFacade? = null

        @Synchronized
        fun instance(context:Context):BillingClientFacade
        {
            return instance ?: BillingClientFacade(context.applicationContext).also {instance = it}
        }
    }
}
