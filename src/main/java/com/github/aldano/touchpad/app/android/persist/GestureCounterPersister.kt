/*
 * Persists a running gesture count in default shared preferences, using the same scheme as the
 * balance persister. The value is stored as a Base64 string holding a Java-serialized
 * PersistedModel, routed through a migration visitor to ModelV0 and unwrapped to an Int. Reads
 * that find no key or fail to parse yield 0, and parse failures are logged to Crashlytics first.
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

object GestureCounterPersister:Prop<Context,Int>()
{
    private val sharedPrefKey = GestureCounterPersister::class.qualifiedName
    /**
     * Inclusive range, covering the 26 counts from 500 through 525.
     */
    val ASK_FOR_APP_RATING_RANGE = 500..525

    override fun doGet(context:Context):Int
    {
        // A missing key and a failed parse both produce null, which the trailing elvis turns into
        // 0.
        return context.getDefaultSharedPreferences().run()
        {
            runCatching()
            {
                getString(sharedPrefKey,null)?.let()
                {
                    ObjectInputStream(ByteArrayInputStream(Base64.decode(it,Base64.DEFAULT))).readObject() as PersistedModel
                }?.accept(MigrationVisitor)?.toAppModel()
            }.onFailure()
            {
                Crashlytics.logException(Throwable("failed to parse persisted model",it))
            }.getOrElse()
            {
                null
            }
        } ?: 0
    }

    override fun doSet(context:Context,value:Int)
    {
        context.getDefaultSharedPreferences().editAndCommit()
        {
            // Every value is written, including 0 and negatives, with no bounds check.
            it.putString(sharedPrefKey,value.fromAppModel().encodeToString())
        }
    }

    private fun ModelV0.toAppModel(): Int
    {
        return gestureCount
    }

    private fun Int.fromAppModel(): ModelV0
    {
        return ModelV0(this)
    }

    /**
     * Returns its input, since ModelV0 is the only stored version.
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

    private data class ModelV0(val gestureCount:Int):PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R
        {
            return v.visit(this)
        }
    }
}
