/*
 * Stores the trackpad border screen padding as an encoded string in the default shared preferences
 * and reads it back, defaulting to 0. Reading decodes Base64 and deserializes a PersistedModel.
 * MigrationVisitor then brings it to ModelV0, and the Int is taken from it. Writing wraps the Int
 * in ModelV0 and stores its encoded form under the same key.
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
 * wrapper for trackpad border screen padding preferences that originates from
 * the persisted data.
 */
object TrackpadBorderScreenPaddingPersister:Prop<Context,Int>()
{
    /**
     * Reads and writes share this class-name key, so moving or renaming the object leaves stored
     * values unreachable.
     */
    private val sharedPrefKey = TrackpadBorderScreenPaddingPersister::class.qualifiedName

    override fun doGet(context:Context):Int
    {
        val sharedPreferences = getDefaultSharedPreferences(context)
        // Each failure in reading, decoding or deserializing is logged and gives 0, the same
        // result as a key that was never written; the missing key skips the log.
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
            }.getOrNull() ?: 0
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
        return m.padding
    }

    private fun fromAppModel(value:Int):ModelV0
    {
        return ModelV0(value)
    }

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
     * Changing this serializable class's fields or name alters its serialized form. Strings
     * written before such a change would then fail to deserialize, be logged, and read as 0.
     */
    private data class ModelV0(
        val padding:Int):PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R = v.visit(this)
    }
}
