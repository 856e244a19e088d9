// Stand-in for the Play billing library, which no registry here serves: only what service.BillingClientFacade calls. It answers unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener:PurchasesUpdatedListener)
{
    object BillingResponse
    {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType
    {
        const val INAPP = "inapp"
    }

    class Builder
    {
        private var listener:PurchasesUpdatedListener? = null

        fun setListener(listener:PurchasesUpdatedListener) = apply {this.listener = listener}

        fun build() = BillingClient(listener!!).also {clients += it}
    }

    fun startConnection(listener:BillingClientStateListener) = listener.onBillingSetupFinished(BillingResponse.OK)

    fun queryPurchases(skuType:String) = Purchase.PurchasesResult(BillingResponse.OK,purchases)

    // no store to list anything: the listing comes back empty
    fun querySkuDetailsAsync(params:SkuDetailsParams,listener:SkuDetailsResponseListener) = listener.onSkuDetailsResponse(BillingResponse.OK,emptyList())

    // no store to pay in: every buy ends without a purchase
    fun launchBillingFlow(activity:Activity,params:BillingFlowParams):Int
    {
        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED,null)
        return BillingResponse.USER_CANCELED
    }

    companion object
    {
        private val clients = mutableListOf<BillingClient>()

        /**
         * what queryPurchases reports: nothing bought. Nothing in the app sets it; a test may, and
         * each client's listener is told, as the store tells of a purchase made elsewhere.
         */
        var purchases:List<Purchase> = emptyList()
            set(value)
            {
                field = value
                clients.forEach {it.listener.onPurchasesUpdated(BillingResponse.OK,value)}
            }

        fun newBuilder(context:Context) = Builder()
    }
}

interface BillingClientStateListener
{
    fun onBillingSetupFinished(responseCode:Int)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener
{
    fun onPurchasesUpdated(responseCode:Int,purchases:List<Purchase>?)
}

fun interface SkuDetailsResponseListener
{
    fun onSkuDetailsResponse(responseCode:Int,skuDetailsList:List<SkuDetails>?)
}

class Purchase(val sku:String)
{
    class PurchasesResult(val responseCode:Int,val purchasesList:List<Purchase>?)
}

class SkuDetails(val sku:String,val price:String)

class SkuDetailsParams private constructor()
{
    class Builder
    {
        fun setSkusList(skus:List<String>) = this
        fun setType(type:String) = this
        fun build() = SkuDetailsParams()
    }

    companion object
    {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor()
{
    class Builder
    {
        fun setSku(sku:String) = this
        fun setType(type:String) = this
        fun build() = BillingFlowParams()
    }

    companion object
    {
        fun newBuilder() = Builder()
    }
}
