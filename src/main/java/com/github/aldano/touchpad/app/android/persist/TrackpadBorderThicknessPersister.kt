/*
 * Stores the trackpad border thickness in the default shared preferences and reads it back,
 * defaulting to 10. On read, the stored string is Base64-decoded and deserialized into a
 * PersistedModel. MigrationVisitor then brings it to ModelV0, and the thickness Int is taken from
 * it. On write, the Int is wrapped in ModelV0 and its encoded string replaces the stored one.
 */
package com.github.aldano.touchpad.app.android.persist

import android.content.Context
import android.util.Base64
import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.androidlib.core.getDefaultSharedPreferences
import com.github.aldano.lib.prop.Prop
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable

/**
 * wrapper for trackpad border thickness preferences that originates from the
 * persisted data.
 */
object TrackpadBorderThicknessPersister:Prop<Context,Int>()
{
    private val sharedPrefKey = TrackpadBorderThicknessPersister::class.qualifiedName

    override fun doGet(context:Context):Int
    {
        val sharedPreferences = getDefaultSharedPreferences(context)
        // When nothing is stored, null flows through the chain and the result is 10 without
        // logging. A decoding or deserialization error is logged to Crashlytics and the result is
        // also 10.
        return runCatching {
            sharedPreferences.getString(sharedPrefKey,null)
        }
            .mapCatching {
                it?.let {
                    // The cast fails if some other serialized object was stored under this key;
                    // that failure ends in the logged fallback.
                    ObjectInputStream(ByteArrayInputStream(Base64.decode(it,Base64.DEFAULT))).readObject() as PersistedModel
                }
            }
            .map { it?.accept(MigrationVisitor) }
            .map { it?.let(::toAppModel) }
            .onFailure {
                Crashlytics.logException(Throwable("failed to parse persisted model",it))
            }.getOrNull() ?: 10
    }

    override fun doSet(context:Context,value:Int)
    {
        getDefaultSharedPreferences(context).editAndCommit()
        {
            it.putString(sharedPrefKey,fromAppModel(value).encodeToString())
        }
    }

    private fun toAppModel(m:ModelV0):Int
    {
        return m.thickness
    }

    private fun fromAppModel(value:Int):ModelV0
    {
        return ModelV0(value)
    }

    /**
     * Every persisted form goes through this visitor to reach ModelV0. A new persisted version
     * would need its own visit method that converts it to ModelV0.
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

    private data class ModelV0(
        val thickness:Int):PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R = v.visit(this)
    }
}
