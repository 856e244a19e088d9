/*
 * Keeps the trackpad long-press and double-tap timeouts in default shared preferences as a
 * Java-serialized ModelV0 string, under this object's qualified name. doSet maps Model to ModelV0
 * before writing. doGet decodes the Base64, deserializes, migrates through MigrationVisitor and
 * maps back to Model. It falls back to systemDefaults when nothing is stored or reading fails.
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

object TrackpadGestureTimeoutsPersister:Prop<Context,TrackpadGestureTimeoutsPersister.Model>() {
    private val sharedPrefKey = this::class.qualifiedName
    /**
     * Returned before the first doSet or after a failed read.
     */
    val systemDefaults = Model(
        longPressTimeout = 250,
        doubleTapTimeout = 300,
    )

    override fun doGet(context: Context): Model {
        val sharedPref = context.getDefaultSharedPreferences()
        // A missing key yields null, which skips every step and reaches the fallback. Exceptions
        // from reading, decoding, deserializing or the cast are logged and also end at
        // systemDefaults.
        return sharedPref
            .runCatching { getString(sharedPrefKey,null) }
            .mapCatching { encodedModel ->
                encodedModel?.let {
                    val stream = ByteArrayInputStream(Base64.decode(it,Base64.DEFAULT))
                    ObjectInputStream(stream).readObject() as PersistedModel
                }
            }
            .map { it?.accept(MigrationVisitor) }
            .map { it?.toAppModel() }
            .onFailure { Crashlytics.logException(Throwable("failed to parse persisted model",it)) }
            .getOrNull()
            ?: systemDefaults
    }

    override fun doSet(context: Context, value: Model) {
        context.getDefaultSharedPreferences().editAndCommit { sharedPrefs ->
            sharedPrefs.putString(sharedPrefKey,value.fromAppModel().encodeToString())
        }
    }

    /**
     * Each new stored version needs its own data class and a matching visit overload.
     */
    private sealed interface PersistedModel:Serializable {
        interface Visitor<R> {
            fun visit(m:ModelV0):R
        }
        fun <R> accept(v:Visitor<R>):R
    }

    // brings any persisted model version up to the latest one
    private object MigrationVisitor:PersistedModel.Visitor<ModelV0> {
        override fun visit(m:ModelV0): ModelV0 {
            return m
        }
    }

    data class Model(
        val longPressTimeout:Long,
        val doubleTapTimeout:Long,
    ):Serializable

    /**
     * This is the class actually stored. Java serialization ties the saved bytes to its name and
     * fields, so changing them makes old data unreadable and doGet returns the defaults.
     */
    private data class ModelV0(
        val longPressTimeout:Long,
        val doubleTapTimeout:Long,
    ):Serializable,PersistedModel {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R {
            return v.visit(this)
        }
    }

    private fun ModelV0.toAppModel():Model {
        return Model(
            longPressTimeout = longPressTimeout,
            doubleTapTimeout = doubleTapTimeout,
        )
    }

    private fun Model.fromAppModel():ModelV0 {
        return ModelV0(
            longPressTimeout = longPressTimeout,
            doubleTapTimeout = doubleTapTimeout,
        )
    }
}
