/*
 * Works out the user's gesture balance. Builds without ads and confirmed pro purchases get an
 * unlimited model, and everyone else gets a finite count read from default shared preferences. The
 * count is stored as a Java-serialized PersistedModel. It passes through a visitor that maps each
 * stored version to ModelV0 and is then turned into the app's Finite model. Writes go the other
 * way, and only finite values are ever written.
 */
package com.github.aldano.touchpad.app.android.persist

import android.content.Context
import android.util.Base64
import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.androidlib.core.forceExhaustiveWhen
import com.github.aldano.androidlib.core.getDefaultSharedPreferences
import com.github.aldano.lib.prop.Prop
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.BuildVariant
import com.github.aldano.touchpad.app.android.service.BillingClientFacade
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable

object GestureBalancePersister:Prop<Context,GestureBalancePersister.Model>()
{
    /**
     * Balance handed out when nothing readable is stored, whether the key is absent or parsing
     * failed.
     */
    private const val STARTING_GESTURE_BALANCE = 250
    const val MAX_GESTURE_BALANCE = 1500
    const val GESTURE_BALANCE_RUNNING_LOW_THRESHOLD = 100
    private val sharedPrefKey = GestureBalancePersister::class.qualifiedName

    sealed class Model
    {
        class Infinite:Model()
        data class Finite(private val _gestureBalance:Int):Model()
        {
            /**
             * Negative stored counts read as zero, so a raw -3 yields 0; the raw value stays
             * private.
             */
            val gestureBalance get() = _gestureBalance.coerceAtLeast(0)
        }
    }

    override fun doGet(context:Context):Model
    {
        return when (BuildVariant.instance)
        {
            BuildVariant.WithoutAds -> Model.Infinite()
            BuildVariant.WithAds ->
            {
                when (BillingClientFacade.instance(context).proVersionPurchased.value)
                {
                    BillingClientFacade.PurchasedValue.PURCHASED -> Model.Infinite()
                    // UNKNOWN is treated like NOT_PURCHASED, so the persisted finite balance is
                    // used until a purchase is confirmed.
                    BillingClientFacade.PurchasedValue.NOT_PURCHASED,
                    BillingClientFacade.PurchasedValue.UNKNOWN ->
                    {
                        val persistedModel = context.getDefaultSharedPreferences().run()
                        {
                            runCatching()
                            {
                                getString(sharedPrefKey,null)?.let()
                                {
                                    // The stored string must be Base64 of a serialized
                                    // PersistedModel; corrupt data or a different class throws
                                    // here and is caught by runCatching.
                                    ObjectInputStream(ByteArrayInputStream(Base64.decode(it,Base64.DEFAULT))).readObject() as PersistedModel
                                }?.accept(MigrationVisitor)?.toAppModel()
                            }.onFailure()
                            {
                                // After logging, the failure becomes null, so the elvis below
                                // falls back to the starting balance of 250.
                                Crashlytics.logException(Throwable("failed to parse persisted model",it))
                            }.getOrElse()
                            {
                                null
                            }
                        }
                        persistedModel ?: Model.Finite(STARTING_GESTURE_BALANCE)
                    }
                }.forceExhaustiveWhen
            }
        }
    }

    override fun doSet(context:Context,value:Model)
    {
        context.getDefaultSharedPreferences().editAndCommit()
        {
            // Infinite writes nothing, leaving any earlier finite balance in place for when the
            // model is finite again.
            when (value)
            {
                is Model.Infinite -> Unit
                is Model.Finite ->
                {
                    // fromAppModel reads the coerced balance, so a negative value is saved as 0.
                    it.putString(sharedPrefKey,value.fromAppModel().encodeToString())
                    Unit
                }
            }.forceExhaustiveWhen
        }
    }

    private fun ModelV0.toAppModel(): Model.Finite
    {
        return Model.Finite(gestureBalance)
    }

    private fun Model.Finite.fromAppModel(): ModelV0
    {
        return ModelV0(gestureBalance)
    }

    /**
     * Maps every stored version to ModelV0; with ModelV0 the only version, it returns its input
     * unchanged.
     */
    private object MigrationVisitor:PersistedModel.Visitor<ModelV0>
    {
        override fun visit(m:ModelV0):ModelV0 = m
    }

    private interface PersistedModel:Serializable
    {
        fun <R> accept(v:Visitor<R>):R

        interface Visitor<R>
        {
            fun visit(m:ModelV0):R
        }
    }

    /**
     * Its fields define the serialized form, so changing them can make previously stored strings
     * fail to deserialize, which then falls back to the starting balance.
     */
    private data class ModelV0(val gestureBalance:Int):PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R
        {
            return v.visit(this)
        }
    }
}
