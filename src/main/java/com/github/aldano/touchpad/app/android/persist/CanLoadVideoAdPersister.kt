/*
 * Stores a single boolean flag, read through doGet and written through doSet; a missing key or any
 * failure while reading, decoding or deserializing yields true, so video ads are allowed by
 * default.
 */
package com.github.aldano.touchpad.app.android.persist

import android.content.Context
import android.util.Base64

import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.defaultSharedPreferences
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.lib.prop.Prop

import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable

/**
 * Persists whether video ads may be loaded to shared preferences. The value
 * is stored as a serialized, versioned [PersistedModel]; on each get call the
 * persisted model is migrated to the current version before being converted
 * into the app's value.
 */
object CanLoadVideoAdPersister:Prop<Context,Boolean>()
{
    /**
     * shared preference key under which the serialized model is stored.
     */
    private val sharedPrefKey = this::class.qualifiedName

    /**
     * Each stored version implements accept by calling the visit overload for its own type, so one
     * visitor can turn any stored version into a single result.
     */
    private interface PersistedModel:Serializable
    {
        fun <R> accept(v:Visitor<R>):R
        interface Visitor<R>
        {
            fun visit(m:ModelV0):R
        }
    }

    /**
     * Instances are written with Java serialization, so changing this class's name or fields can
     * make previously stored values fail to deserialize and fall back to true.
     */
    private data class ModelV0(
        val canLoadVideoAds:Boolean)
        :PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R
        {
            return v.visit(this)
        }
    }

    /**
     * ModelV0 is the current version, so migrating it returns it unchanged.
     */
    private object MigrationVisitor:PersistedModel.Visitor<ModelV0>
    {
        override fun visit(m:ModelV0):ModelV0
        {
            return m
        }
    }

    override fun doGet(context:Context):Boolean
    {
        return context.defaultSharedPreferences
            .runCatching {getString(sharedPrefKey,null)}
            .mapCatching {serializedModel:String?->
                if (serializedModel != null)
                {
                    val buf = Base64.decode(serializedModel, Base64.DEFAULT);
                    val bis = ByteArrayInputStream(buf)
                    val ois = ObjectInputStream(bis);
                    // A stored object of another type throws ClassCastException here, which
                    // mapCatching captures, ending in the logged default of true.
                    ois.readObject() as PersistedModel
                }
                else
                {
                    null
                }
            }
            .map {it?.accept(MigrationVisitor)}
            .map {it?.toAppModel() ?: true}
            .onFailure {Crashlytics.logException(Throwable("failed to parse persisted model",it))}
            .getOrDefault(true)
    }

    override fun doSet(context:Context,value:Boolean)
    {
        context.defaultSharedPreferences.editAndCommit {
            // The stored string must be readable back by doGet's Base64 decode and
            // ObjectInputStream read as a PersistedModel.
            putString(sharedPrefKey,value.fromAppModel().encodeToString())
        }
    }

    private fun ModelV0.toAppModel():Boolean
    {
        return canLoadVideoAds
    }

    private fun Boolean.fromAppModel():ModelV0
    {
        return ModelV0(this)
    }
}
