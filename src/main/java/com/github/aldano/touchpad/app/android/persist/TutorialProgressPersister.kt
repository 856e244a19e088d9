/*
 * Persists the user's tutorial progress, six learned-gesture flags, in the default shared
 * preferences under a key taken from this object's qualified class name. doSet maps the app Model
 * to ModelV0 and writes it as a string using encodeToString. doGet decodes that string as Base64,
 * deserializes it with Java serialization, runs MigrationVisitor to get a ModelV0, and maps that
 * back to Model.
 */
package com.github.aldano.touchpad.app.android.persist

import android.content.Context
import android.util.Base64

import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.androidlib.core.defaultSharedPreferences
import com.github.aldano.lib.prop.Prop

import java.io.ObjectInputStream
import java.io.Serializable

object TutorialProgressPersister:Prop<Context,TutorialProgressPersister.Model>()
{
    private val sharedPrefKey = TutorialProgressPersister::class.qualifiedName

    override fun doGet(context:Context):Model
    {
        // runCatching covers decoding, deserialization and cast errors, which are logged. A
        // missing key short-circuits the chain to null without logging. Both cases fall back to an
        // all-false Model, so the tutorial starts over.
        return runCatching()
        {
            context.defaultSharedPreferences
                .getString(sharedPrefKey,null)
                ?.let()
                {
                    Base64.decode(it,Base64.DEFAULT)
                }
                ?.let()
                {
                    // Casting to PersistedModel instead of ModelV0 lets any stored class
                    // implementing the interface reach the visitor, which must produce a ModelV0.
                    ObjectInputStream(it.inputStream()).readObject() as PersistedModel
                }
                ?.accept(MigrationVisitor)
                ?.let()
                {
                    toAppModel(it)
                }
        }.onFailure()
        {
            Crashlytics.logException(Throwable("failed to parse persisted model",it))
        }.getOrNull() ?: Model(false,false,false,false,false,false)
    }

    override fun doSet(context:Context,value:Model)
    {
        context
            .defaultSharedPreferences
            .editAndCommit()
            {
                // The stored string must be one that doGet can Base64-decode and deserialize, or
                // every later read resets progress.
                it.putString(sharedPrefKey,fromAppModel(value).encodeToString())
            }
    }

    private fun toAppModel(m:ModelV0) =
        Model(
            userLearnedToOpenTrackpad = m.userLearnedToOpenTrackpad,
            userLearnedToMove = m.userLearnedToMove,
            userLearnedToClick = m.userLearnedToClick,
            userLearnedToLongClick = m.userLearnedToLongClick,
            userLearnedToSwipe = m.userLearnedToSwipe,
            userLearnedToDismiss = m.userLearnedToDismiss)

    internal fun fromAppModel(m:Model) =
        ModelV0(
            userLearnedToOpenTrackpad = m.userLearnedToOpenTrackpad,
            userLearnedToMove = m.userLearnedToMove,
            userLearnedToClick = m.userLearnedToClick,
            userLearnedToLongClick = m.userLearnedToLongClick,
            userLearnedToSwipe = m.userLearnedToSwipe,
            userLearnedToDismiss = m.userLearnedToDismiss)

    data class Model(
        val userLearnedToOpenTrackpad:Boolean,
        val userLearnedToMove:Boolean,
        val userLearnedToClick:Boolean,
        val userLearnedToLongClick:Boolean,
        val userLearnedToSwipe:Boolean,
        val userLearnedToDismiss:Boolean):Serializable

    /**
     * Maps each persisted version to ModelV0. ModelV0 is already that shape, so it is returned
     * unchanged.
     */
    private object MigrationVisitor:PersistedModel.Visitor<ModelV0>
    {
        override fun visit(m:ModelV0) = m
    }

    internal interface PersistedModel:Serializable
    {
        fun <R> accept(v:Visitor<R>):R
        interface Visitor<R>
        {
            fun visit(m:ModelV0):R
        }
    }

    /**
     * This class is the serialized form. Changing its fields changes the computed serialization
     * identity, so bytes stored earlier would fail to read and progress would reset.
     */
    internal data class ModelV0(
        val userLearnedToOpenTrackpad:Boolean,
        val userLearnedToMove:Boolean,
        val userLearnedToClick:Boolean,
        val userLearnedToLongClick:Boolean,
        val userLearnedToSwipe:Boolean,
        val userLearnedToDismiss:Boolean):PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>) = v.visit(this)
    }
}
