/*
 * Persists the minimized trackpad size as a Java-serialized ModelV0 string in default shared
 * preferences, under this object's qualified name. doSet wraps the Int in ModelV0. doGet decodes
 * the Base64, deserializes, migrates through MigrationVisitor and unwraps the value, returning 110
 * when nothing is stored or reading fails.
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
import kotlin.ranges.coerceAtLeast

object TrackpadMinimizedSizePersister:Prop<Context,Int>() {
    private val sharedPrefKey = this::class.qualifiedName

    override fun doGet(context:Context):Int {
        val sharedPref = context.getDefaultSharedPreferences()
        // Null from a missing key passes through untouched to the 110 fallback. Exceptions from
        // reading, decoding, deserializing or the cast are logged and also yield 110.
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
            ?: 110
    }

    override fun doSet(context:Context,value:Int) {
        context.getDefaultSharedPreferences().editAndCommit {
            it.putString(sharedPrefKey,value.fromAppModel().encodeToString())
        }
    }

    private sealed interface PersistedModel:Serializable {
        interface Visitor<R> {
            fun visit(m:ModelV0):R
        }
        fun <R> accept(v:Visitor<R>):R
    }

    // brings any persisted model version up to the latest one
    private object MigrationVisitor:PersistedModel.Visitor<ModelV0> {
        override fun visit(m:ModelV0):ModelV0 {
            return m
        }
    }

    /**
     * This is the stored class, so renaming it or its field breaks reading data saved earlier.
     */
    private data class ModelV0(
        val padding:Int,
    ):Serializable,PersistedModel {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R {
            return v.visit(this)
        }
    }

    private fun ModelV0.toAppModel():Int {
        // Stored values below 1 read back as 1: doSet(0) or a stored -5 later gives 1, because
        // doSet stores the value unchanged.
        return padding.coerceAtLeast(1)
    }

    private fun Int.fromAppModel():ModelV0 {
        return ModelV0(
            padding = this,
        )
    }
}
