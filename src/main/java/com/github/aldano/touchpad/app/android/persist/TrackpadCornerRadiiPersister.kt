/*
 * Saves and loads the eight corner radii of the maximized trackpad layout in the default shared
 * preferences under a single string key. Reading expects Base64 text of a Java-serialized
 * PersistedModel. It deserializes that text, passes it through MigrationVisitor to reach ModelV0,
 * then converts it to the app's config. Writing converts the config to ModelV0 and stores its
 * encodeToString form under the same key. Any failure while reading is logged to Crashlytics and,
 * like a missing entry, gives 10 for every radius.
 */
package com.github.aldano.touchpad.app.android.persist

import android.content.Context
import android.util.Base64
import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.defaultSharedPreferences
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.lib.prop.Prop
import com.github.aldano.touchpad.app.android.layout.MaximizedTrackpadLayout
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable

object TrackpadCornerRadiiPersister: Prop<Context,MaximizedTrackpadLayout.BorderRadiiConfig>()
{
    /**
     * The key is the object's qualified name, so renaming or moving this object orphans the stored
     * value and reads fall back to the defaults.
     */
    private val sharedPrefKey = TrackpadCornerRadiiPersister::class.qualifiedName

    /**
     * Serializable so ObjectInputStream can rebuild a stored snapshot; the visitor lets each
     * stored version be mapped to the current one.
     */
    private interface PersistedModel:Serializable
    {
        fun <R> accept(v:Visitor<R>):R

        interface Visitor<R>
        {
            /**
             * Each persisted version needs its own visit method, which forces MigrationVisitor to
             * handle every version.
             */
            fun visit(m:ModelV0):R
        }
    }

    /**
     * These fields form the serialized layout; changing them makes older stored values fail
     * deserialization, which then reads as the defaults.
     */
    private data class ModelV0(
        val topLeftXCornerRadius:Float,
        val topLeftYCornerRadius:Float,
        val topRightXCornerRadius:Float,
        val topRightYCornerRadius:Float,
        val bottomRightXCornerRadius:Float,
        val bottomRightYCornerRadius:Float,
        val bottomLeftXCornerRadius:Float,
        val bottomLeftYCornerRadius:Float
    ):PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R
        {
            return v.visit(this)
        }
    }

    override fun doGet(context:Context):MaximizedTrackpadLayout.BorderRadiiConfig
    {
        val preferences = context.defaultSharedPreferences
        // Every step runs inside runCatching or mapCatching, so bad Base64, a deserialization
        // error or a failed cast becomes a failure rather than a crash; an absent key stays null
        // through each step.
        return runCatching {preferences.getString(sharedPrefKey,null)}
            .mapCatching {
                it?.let {
                    ObjectInputStream(ByteArrayInputStream(Base64.decode(it,Base64.DEFAULT))).readObject() as PersistedModel
                }
            }
            .mapCatching {it?.accept(MigrationVisitor)}
            .mapCatching {it?.toAppModel()}
            .getOrElse {throwable:Throwable ->
                // persisted model could not be read; log error to crashlytics
                Crashlytics.logException(Throwable("failed to parse persisted model",throwable))
                // Returning null sends a failure to the same default as an absent key.
                null
            }
            ?: MaximizedTrackpadLayout.BorderRadiiConfig(10f,10f,10f,10f,10f,10f,10f,10f)
    }

    override fun doSet(context:Context,value:MaximizedTrackpadLayout.BorderRadiiConfig)
    {
        context.defaultSharedPreferences.editAndCommit {
            it.putString(sharedPrefKey,value.fromAppModel().encodeToString())
        }
    }

    /**
     * ModelV0 is the only version, so the migration returns it unchanged.
     */
    private object MigrationVisitor:PersistedModel.Visitor<ModelV0>
    {
        override fun visit(m:ModelV0):ModelV0
        {
            return m
        }
    }

    /**
     * A field-by-field copy that must be kept in step with BorderRadiiConfig, as must fromAppModel
     * below.
     */
    private fun ModelV0.toAppModel():MaximizedTrackpadLayout.BorderRadiiConfig
    {
        return MaximizedTrackpadLayout.BorderRadiiConfig(
            topLeftXCornerRadius = topLeftXCornerRadius,
            topLeftYCornerRadius = topLeftYCornerRadius,
            topRightXCornerRadius = topRightXCornerRadius,
            topRightYCornerRadius = topRightYCornerRadius,
            bottomRightXCornerRadius = bottomRightXCornerRadius,
            bottomRightYCornerRadius = bottomRightYCornerRadius,
            bottomLeftXCornerRadius = bottomLeftXCornerRadius,
            bottomLeftYCornerRadius = bottomLeftYCornerRadius
            )
    }

    private fun MaximizedTrackpadLayout.BorderRadiiConfig.fromAppModel():ModelV0
    {
        return ModelV0(
            topLeftXCornerRadius = topLeftXCornerRadius,
            topLeftYCornerRadius = topLeftYCornerRadius,
            topRightXCornerRadius = topRightXCornerRadius,
            topRightYCornerRadius = topRightYCornerRadius,
            bottomRightXCornerRadius = bottomRightXCornerRadius,
            bottomRightYCornerRadius = bottomRightYCornerRadius,
            bottomLeftXCornerRadius = bottomLeftXCornerRadius,
            bottomLeftYCornerRadius = bottomLeftYCornerRadius)
    }
}
