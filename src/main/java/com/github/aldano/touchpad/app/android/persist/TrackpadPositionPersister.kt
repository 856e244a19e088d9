package com.github.aldano.touchpad.app.android.persist

import android.content.Context
import android.util.Base64
import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.androidlib.core.getDefaultSharedPreferences
import com.github.aldano.lib.prop.Prop
import com.github.aldano.touchpad.app.android.layout.MinimizedTrackpadLayout
import com.github.aldano.touchpad.app.android.util.Xy
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable

object TrackpadPositionPersister:Prop<Context,TrackpadPositionPersister.Model>()
{
    /**
     * The key is the class's qualified name, so moving or renaming this object orphans previously
     * stored data.
     */
    private val sharedPrefKey = TrackpadPositionPersister::class.qualifiedName

    /**
     * Any failure, whether bad Base64, an unknown class, a failed cast or a failed require, is
     * logged and falls back to the default. A missing key yields null and the default without
     * logging.
     */
    override fun doGet(context:Context):Model
    {
        // get the persisted model from shared prefs
        val model = context
            .getDefaultSharedPreferences()
            .let { prefs -> runCatching { prefs.getString(sharedPrefKey, null) } }
            .mapCatching { base64model ->
                base64model
                    ?.let { Base64.decode(it,Base64.DEFAULT) }
                    ?.inputStream()
                    ?.let { ObjectInputStream(it) }
                    ?.let { it.readObject() as PersistedModel }
            }
            .mapCatching { maybeLegacyModel -> maybeLegacyModel?.accept(MigrationVisitor) }
            .mapCatching { maybeModel -> maybeModel?.toAppModel() }
            .onFailure { Crashlytics.logException(Throwable("failed to parse persisted model", it)) }
            .getOrNull()

        // return stored position, or default position if none found
        return model ?: Model(
            position = Xy(
                x = 0.5f,
                y = 0.5f),
            mode = MinimizedTrackpadLayout.Mode.DRAG_TO_MOVE_TRACKPAD)
    }

    override fun doSet(context:Context,value:Model)
    {
        // store latest position
        context
            .getDefaultSharedPreferences()
            .editAndCommit {
                // Writes always use the newest format, ModelV2, so only older formats need
                // migration on read.
                val newModel = value.fromAppModel()
                val base64model = newModel.encodeToString()
                return@editAndCommit putString(sharedPrefKey, base64model)
            }
    }

    /**
     * Stored values are Java-serialized object graphs, so renaming or restructuring these classes
     * can make old stored data unreadable.
     */
    private interface PersistedModel:Serializable
    {
        fun <R> accept(v:Visitor<R>):R
        // A new persisted version needs a visit overload here and a migration path in
        // MigrationVisitor that ends at ModelV2.
        interface Visitor<R>
        {
            fun visit(m:ModelV0):R
            fun visit(m:ModelV1):R
            fun visit(m:ModelV2):R
        }
    }

    data class Model
    internal constructor(
        /**
         * position of the center of the minimized trackpad as a ratio of the screen size. range is [0,1] on both axes.
         */
        val position:Xy,

        /**
         * trackpad mode to store...
         */
        val mode:MinimizedTrackpadLayout.Mode,
    ):Serializable
    {
        init
        {
            require(position.x >= 0f)
            require(position.y >= 0f)
            require(position.x <= 1f)
            require(position.y <= 1f)
        }
    }

    private data class ModelV0
    internal constructor(
        /**
         * x-axis position of the center of the minimized trackpad as a ratio of the screen size.
         */
        val positionX:Float,

        /**
         * y-axis position of the center of the minimized trackpad as a ratio of the screen size.
         */
        val positionY:Float,

        /**
         * trackpad mode to store...
         */
        val mode:ModeV0,
    ):PersistedModel
    {
        // Only lower bounds are checked here, unlike ModelV2.
        init
        {
            require(positionX >= 0f)
            require(positionY >= 0f)
        }

        override fun <R> accept(v:PersistedModel.Visitor<R>):R = v.visit(this)
    }

    /**
     * All persisted versions share this enum, and Java serializes enum constants by name, so
     * renaming a constant breaks existing records.
     */
    private enum class ModeV0:Serializable
    {
        DRAG_TO_MOVE_CURSOR,
        DRAG_TO_MOVE_TRACKPAD,
    }

    private data class ModelV1
    internal constructor(
        /**
         * x-axis position of the center of the minimized trackpad as a ratio of the screen size.
         */
        val positionX:Float,

        /**
         * y-axis position of the center of the minimized trackpad as a ratio of the screen size.
         */
        val positionY:Float,

        /**
         * trackpad mode to store...
         */
        val mode:ModeV0,
    ):PersistedModel
    {
        init
        {
            require(positionX >= 0f)
            require(positionY >= 0f)
        }

        override fun <R> accept(v:PersistedModel.Visitor<R>):R = v.visit(this)
    }

    private data class ModelV2
    internal constructor(
        /**
         * x-axis position of the center of the minimized trackpad as a ratio of the screen size. range is [0,1].
         */
        val positionX:Float,

        /**
         * y-axis position of the center of the minimized trackpad as a ratio of the screen size. range is [0,1].
         */
        val positionY:Float,

        /**
         * trackpad mode to store...
         */
        val mode:ModeV0,
    ):PersistedModel
    {
        init
        {
            require(positionX >= 0f)
            require(positionY >= 0f)
            require(positionX <= 1f)
            require(positionY <= 1f)
        }

        override fun <R> accept(v:PersistedModel.Visitor<R>):R = v.visit(this)
    }

    private object MigrationVisitor:PersistedModel.Visitor<ModelV2>
    {
        /**
         * V0 is upgraded by going through V1 and then V2, so it ends at the same defaults as V1.
         */
        override fun visit(m:ModelV0):ModelV2 = ModelV1(
            positionX = m.positionX,
            positionY = m.positionY,
            mode = m.mode).accept(this)

        /**
         * A V1 record is not carried over. The trackpad goes back to the center (0.5, 0.5) in
         * DRAG_TO_MOVE_TRACKPAD mode, whatever V1 held.
         */
        override fun visit(m:ModelV1):ModelV2 = ModelV2(
            positionX = 0.5f,
            positionY = 0.5f,
            mode = ModeV0.DRAG_TO_MOVE_TRACKPAD).accept(this)

        /**
         * ModelV2 is the current format and ends the migration chain.
         */
        override fun visit(m:ModelV2) = m
    }

    /**
     * The Model constructor checks the [0,1] range again.
     */
    private fun ModelV2.toAppModel():Model
    {
        return Model(
            position = Xy(
                x = positionX,
                y = positionY,),
            mode = when (mode)
            {
                ModeV0.DRAG_TO_MOVE_CURSOR -> MinimizedTrackpadLayout.Mode.DRAG_TO_MOVE_CURSOR
                ModeV0.DRAG_TO_MOVE_TRACKPAD -> MinimizedTrackpadLayout.Mode.DRAG_TO_MOVE_TRACKPAD
            })
    }

    private fun Model.fromAppModel():ModelV2
    {
        return ModelV2(
            positionX = position.x,
            positionY = position.y,
            mode = when (mode)
            {
                MinimizedTrackpadLayout.Mode.DRAG_TO_MOVE_CURSOR -> ModeV0.DRAG_TO_MOVE_CURSOR
                MinimizedTrackpadLayout.Mode.DRAG_TO_MOVE_TRACKPAD -> ModeV0.DRAG_TO_MOVE_TRACKPAD
            })
    }
}
