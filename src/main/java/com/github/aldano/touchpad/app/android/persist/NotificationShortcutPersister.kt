/*
 * Keeps the notification shortcut choice in default shared preferences as a Base64 string holding
 * a Java-serialized versioned model. doGet decodes the string, migrates the model to ModelV0 and
 * maps its integer to a Value, while doSet stores the ModelV0 form and then asks AppJobService to
 * update the notification.
 */
package com.github.aldano.touchpad.app.android.persist

import android.content.Context
import android.util.Base64
import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.androidlib.core.getDefaultSharedPreferences
import com.github.aldano.lib.prop.Prop
import com.github.aldano.touchpad.app.android.service.AppJobService
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable

object NotificationShortcutPersister:Prop<Context,NotificationShortcutPersister.Value>()
{
    override fun doGet(context:Context):Value
    {
        val sharedPref = context.getDefaultSharedPreferences()
        // Any failure in decoding, deserializing or mapping is logged and gives NO_NOTIFICATION; a
        // missing key gives null and the same fallback with nothing logged.
        return runCatching {sharedPref.getString(sharedPrefKey,null)}
            .mapCatching {sharedPrefValue ->
                sharedPrefValue?.let {sp ->
                    val byteArrayInputStream = ByteArrayInputStream(Base64.decode(sp,Base64.DEFAULT))
                    ObjectInputStream(byteArrayInputStream).readObject() as PersistedModel
                }
            }
            .map {it?.accept(MigrationVisitor)}
            .mapCatching {it?.toAppModel()}
            .onFailure {
                Crashlytics.logException(Throwable("failed to parse persisted model",it))
            }
            .getOrNull() ?: Value.NO_NOTIFICATION
    }

    override fun doSet(context:Context,value:Value)
    {
        context.getDefaultSharedPreferences().editAndCommit {
            it.putString(sharedPrefKey,value.fromAppModel().encodeToString())
        }
        AppJobService.start(context,AppJobService.Params.UpdateNotification())
    }

    /**
     * The !! throws for an integer no constant carries, such as 3, which doGet catches, so the
     * result is NO_NOTIFICATION.
     */
    private fun ModelV0.toAppModel() =
        Value.fromPersistedValue(persistedValue)!!

    private fun Value.fromAppModel():ModelV0
    {
        return ModelV0(persistedValue)
    }

    /**
     * These numbers are what is stored, so renumbering a constant changes how saved data reads
     * back.
     */
    enum class Value(val persistedValue:Int)
    {
        NO_NOTIFICATION(0),
        PRIMARY_ACTION_IS_TOGGLE_TRACKPAD_SERVICE(1),
        PRIMARY_ACTION_IS_OPEN_TRACKPAD_APP(2);

        companion object
        {
            fun fromPersistedValue(persistedValue:Int) = values().find {it.persistedValue == persistedValue}
        }
    }

    private object MigrationVisitor:PersistedModel.Visitor<ModelV0>
    {
        override fun visit(m:ModelV0):ModelV0 = m
    }

    private interface PersistedModel:Serializable
    {
        interface Visitor<R>
        {
            fun visit(m:ModelV0):R
        }

        fun <R> accept(v:Visitor<R>):R
    }

    /**
     * With no serialVersionUID, Java serialization checks this class's name and shape, so renaming
     * or reshaping it makes saved data unreadable.
     */
    private data class ModelV0(
        val persistedValue:Int):PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R = v.visit(this)
    }

    /**
     * Built from this object's qualified name, so moving or renaming the object loses the saved
     * value.
     */
    private val sharedPrefKey = NotificationShortcutPersister::class.qualifiedName
}
