/*
 * Stores the four trackpad gesture sensitivities in the default shared preferences, keyed by this
 * object's qualified class name. Writes turn the app-facing Model into the versioned ModelV0 and
 * store it as a string. Reads Base64-decode that string, deserialize it as a PersistedModel, run
 * it through MigrationVisitor, and convert the result back into a Model. A missing entry, and any
 * failure along the read path (which is also logged to Crashlytics), yields defaultValue.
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

object TrackpadGestureSensitivitiesPersister
    : Prop<Context,TrackpadGestureSensitivitiesPersister.Model>()
{
    private val sharedPrefKey = this::class.qualifiedName

    // Returned by doGet when nothing is stored or the stored value cannot be read.
    val defaultValue = Model(
        moveSensitivity = 2f,
        dragSensitivity = 3f,
        pinchZoomSensitivity = 1f,
        pinchRotateSensitivity = 3f)

    override fun doGet(context: Context): Model
    {
        // read persisted model if deserialization succeeds; otherwise, return default value
        return runCatching {
            // The null default lets a missing key flow through as null, skipping decoding without
            // logging, so the elvis returns defaultValue.
            context.getDefaultSharedPreferences().getString(sharedPrefKey,null)
        }
            .mapCatching {serializedPersistedModel ->
                serializedPersistedModel
                    ?.let {Base64.decode(it,Base64.DEFAULT)}
                    ?.let {ObjectInputStream(ByteArrayInputStream(it)).readObject() as PersistedModel}
            }
            .map {it?.accept(MigrationVisitor)}
            .map {it?.let(::toAppModel)}
            .onFailure {Crashlytics.logException(Throwable("failed to parse persisted model",it))}
            .getOrNull()
        ?:defaultValue
    }

    override fun doSet(context: Context, value: Model)
    {
        context.getDefaultSharedPreferences().editAndCommit {
            // The stored string must stay readable by doGet's Base64 and ObjectInputStream path.
            // The versioned ModelV0 is written rather than Model.
            this.putString(sharedPrefKey,fromAppModel(value).encodeToString())
        }
    }

    private fun toAppModel(model:ModelV0) = with(model) {
        Model(moveSensitivity,dragSensitivity,pinchZoomSensitivity,pinchRotateSensitivity)
    }

    internal fun fromAppModel(model:Model) = with(model) {
        ModelV0(moveSensitivity,dragSensitivity,pinchZoomSensitivity,pinchRotateSensitivity)
    }

    // Each stored version implements accept so that MigrationVisitor can dispatch on the concrete
    // version that was deserialized.
    internal interface PersistedModel:Serializable
    {
        fun <R> accept(v:Visitor<R>):R
        interface Visitor<R>
        {
            fun visit(m:ModelV0):R
        }
    }

    internal data class ModelV0(
        val moveSensitivity:Float,
        val dragSensitivity:Float,
        val pinchZoomSensitivity:Float,
        val pinchRotateSensitivity:Float)
        :PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>) = v.visit(this)
    }

    data class Model(
        val moveSensitivity:Float,
        val dragSensitivity:Float,
        val pinchZoomSensitivity:Float,
        val pinchRotateSensitivity:Float)
        :Serializable

    // Lifts any persisted version to ModelV0. ModelV0 is the only version, so visit returns its
    // input unchanged.
    private object MigrationVisitor:PersistedModel.Visitor<ModelV0>
    {
        override fun visit(m:ModelV0) = m
    }
}
