/*
 * Stores the service's on/off flag as a string in the default shared preferences and reads it
 * back, with true as the fallback. A read decodes Base64 and deserializes a PersistedModel.
 * MigrationVisitor then brings that model to ModelV0, and the Boolean is taken from it. A write
 * wraps the value in ModelV0 and stores its encoded string under the same key.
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
 * wrapper for service enablement state that originates from the
 * persisted data.
 */
object ServiceEnabledPersister:Prop<Context,Boolean>()
{
    /**
     * The key is this object's fully qualified class name. Renaming or moving the object makes
     * reads look under a new key, so they return the default.
     */
    private val sharedPrefKey = ServiceEnabledPersister::class.qualifiedName

    override fun doGet(context:Context):Boolean
    {
        val sharedPreferences = getDefaultSharedPreferences(context)
        // A missing key gives a null string, which stays null through every step and ends as true
        // without logging. A thrown error, such as bad Base64 or a stored object that is not a
        // PersistedModel, is logged and also yields true.
        return runCatching {
            sharedPreferences.getString(sharedPrefKey,null)
        }
            .mapCatching {
                it?.let {
                    ObjectInputStream(ByteArrayInputStream(Base64.decode(it,Base64.DEFAULT))).readObject() as PersistedModel
                }
            }
            .map { it?.accept(MigrationVisitor) }
            .map { it?.let(::toAppModel) }
            .onFailure {
                Crashlytics.logException(Throwable("failed to parse persisted model",it))
            }.getOrNull() ?: true
    }

    override fun doSet(context:Context,value:Boolean)
    {
        getDefaultSharedPreferences(context).editAndCommit()
        {
            it.putString(sharedPrefKey,fromAppModel(value).encodeToString())
        }
    }

    private fun toAppModel(m:ModelV0):Boolean
    {
        return m.isEnabled
    }

    private fun fromAppModel(value:Boolean):ModelV0
    {
        return ModelV0(value)
    }

    /**
     * ModelV0 is the only persisted version, so migration returns the same model unchanged.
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
        val isEnabled:Boolean):PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R = v.visit(this)
    }
}
