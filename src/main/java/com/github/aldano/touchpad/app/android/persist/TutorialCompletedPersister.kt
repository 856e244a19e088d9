/*
 * Stores whether the tutorial has been completed as a Boolean in the default shared preferences,
 * wrapped in a versioned serializable model. Reads decode the stored string, deserialize it, run
 * it through a migration visitor and unwrap the Boolean. Any missing or unreadable value falls
 * back to false. Writes first read the old value so a Firebase event can be logged on the first
 * completion.
 */
package com.github.aldano.touchpad.app.android.persist

import android.content.Context
import android.util.Base64
import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.defaultSharedPreferences
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.lib.prop.Prop
import com.github.aldano.touchpad.app.android.FirebaseLogger
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable

object TutorialCompletedPersister:Prop<Context,Boolean>()
{
    private val APP_MODEL_DEFAULT = false

    /**
     * The fully qualified class name is the preference key, so renaming or moving this object
     * leaves old values unread, and they then read as false.
     */
    private val sharedPrefKey = TutorialCompletedPersister::class.qualifiedName

    override fun doGet(context:Context):Boolean
    {
        // An absent key gives null with no logging. Decode, deserialization or cast errors are
        // logged to Crashlytics and also give null.
        val modelResult = runCatching {context.defaultSharedPreferences.getString(sharedPrefKey,null)}
            .mapCatching {it?.let {ObjectInputStream(ByteArrayInputStream(Base64.decode(it,Base64.DEFAULT))).readObject() as PersistedModel}}
            .map {it?.accept(MigrationVisitor)}
            .map {it?.toAppModel()}
            .onFailure {Crashlytics.logException(Throwable("failed to parse persisted model",it))}
            .getOrNull()

        return modelResult ?: APP_MODEL_DEFAULT
    }

    override fun doSet(context:Context,value:Boolean)
    {
        // If the stored value is true and is set to true again, no event is logged. If the stored
        // value cannot be read, it counts as false, so the event can fire again.
        val oldValue:Boolean = doGet(context)
        if (!oldValue && value)
        {
            // user has completed the tutorial for the first time.
            // log firebase event
            FirebaseLogger.logTutorialComplete(context)
        }

        editAndCommit(context.defaultSharedPreferences)
        {
            val modelString = value
                .fromAppModel()
                .encodeToString()
            it.putString(sharedPrefKey,modelString)
        }
    }

    /**
     * Every stored version is brought to ModelV0. Because ModelV0 is the only version, the input
     * is returned unchanged.
     */
    private object MigrationVisitor:PersistedModel.Visitor<ModelV0>
    {
        override fun visit(m:ModelV0):ModelV0
        {
            return m
        }
    }

    private fun ModelV0.toAppModel():Boolean
    {
        return this.isCompleted
    }

    private fun Boolean.fromAppModel():ModelV0
    {
        return ModelV0(
            isCompleted = this)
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
     * This model is stored by Java serialization. Changing its fields or name can make stored
     * values fail to load and read as false.
     */
    private data class ModelV0(
        val isCompleted:Boolean):
        PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R
        {
            return v.visit(this)
        }
    }
}
