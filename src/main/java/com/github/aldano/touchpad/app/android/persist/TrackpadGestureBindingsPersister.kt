/*
 * Keeps the user's trackpad gesture bindings in the default shared preferences as a Base64 string
 * of a Java-serialized object. Reading takes the stored string, decodes it to bytes, deserializes
 * a PersistedModel, passes it through MigrationVisitor to get a ModelV0, then maps that to the
 * app-facing Model. Writing runs the reverse mapping to ModelV0 before encoding. The app Model and
 * the stored ModelV0 are separate class trees, so the app classes can change without changing the
 * serialized shape. Any failure while reading is logged and replaced by defaultValue.
 */
package com.github.aldano.touchpad.app.android.persist

import android.content.Context
import android.util.Base64
import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.androidlib.core.getDefaultSharedPreferences
import com.github.aldano.lib.optional.SerializableOpt
import com.github.aldano.lib.prop.Prop
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable

object TrackpadGestureBindingsPersister:Prop<Context,TrackpadGestureBindingsPersister.Model>()
{
    /**
     * The key is the object's qualified class name, so renaming or moving this object changes the
     * key: bindings stored under the old key are not found, and doGet returns defaultValue.
     */
    private val sharedPrefKey = TrackpadGestureBindingsPersister::class.qualifiedName

    /**
     * Tap clicks, long tap long-clicks, drag moves and long-tap drag runs Gesture, while double
     * tap and double-tap drag stay unbound. Used when nothing is stored or reading fails.
     */
    val defaultValue =
        Model(
            SerializableOpt.some(Model.Tap.Click()),
            SerializableOpt.none(),
            SerializableOpt.some(Model.Tap.LongClick()),
            SerializableOpt.some(Model.Drag.Move()),
            SerializableOpt.none(),
            SerializableOpt.some(Model.Drag.Gesture())
        )

    override fun doGet(context:Context):Model
    {
        // runCatching wraps every step, including bad Base64, deserialization errors and a
        // ClassCastException from the cast. A missing key instead gives null through the ?. chain
        // and falls to defaultValue without being logged.
        return runCatching {
            context.getDefaultSharedPreferences().getString(sharedPrefKey,null)
                ?.let { Base64.decode(it,Base64.DEFAULT) }
                ?.let { ObjectInputStream(ByteArrayInputStream(it)).readObject() as PersistedModel }
                ?.accept(MigrationVisitor)
                ?.let { toAppModel(it) }
        }.onFailure {
            // Only a thrown failure reaches this log; the result still becomes defaultValue
            // through the elvis below.
            Crashlytics.logException(Throwable("failed to parse persisted model",it))
        }.getOrNull() ?: defaultValue
    }

    override fun doSet(context:Context,value:Model)
    {
        context.getDefaultSharedPreferences().editAndCommit {
            // doGet reads this with Base64.DEFAULT and Java deserialization, so the encoding here
            // must stay compatible with that.
            it.putString(sharedPrefKey,encodeToString(fromAppModel(value)))
        }
    }

    /**
     * Maps each stored action to the app subclass of the same name, and passes a null slot as null
     * to SerializableOpt.of. The when expressions must be exhaustive over the sealed classes, so
     * adding a subclass forces this mapping to be updated.
     */
    private fun toAppModel(v:ModelV0):Model
    {
        val toAppTap:(ModelV0.Tap)->Model.Tap = {
            when (it) {
                is ModelV0.Tap.MinimizeTrackpad -> Model.Tap.MinimizeTrackpad()
                is ModelV0.Tap.Click -> Model.Tap.Click()
                is ModelV0.Tap.LongClick -> Model.Tap.LongClick()
            }
        }
        val toAppDrag:(ModelV0.Drag)->Model.Drag = {
            when (it) {
                is ModelV0.Drag.Gesture -> Model.Drag.Gesture()
                is ModelV0.Drag.Pinch -> Model.Drag.Pinch()
                is ModelV0.Drag.Move -> Model.Drag.Move()
            }
        }
        return Model(
            SerializableOpt.of(v.tapAction?.let(toAppTap)),
            SerializableOpt.of(v.doubleTapAction?.let(toAppTap)),
            SerializableOpt.of(v.longTapAction?.let(toAppTap)),
            SerializableOpt.of(v.dragAction?.let(toAppDrag)),
            SerializableOpt.of(v.doubleTapDragAction?.let(toAppDrag)),
            SerializableOpt.of(v.longTapDragAction?.let(toAppDrag))
        )
    }

    /**
     * Reverse of toAppModel, reading each slot through opt. A new Tap or Drag kind needs a case
     * here, in toAppModel and in ModelV0 before it can be stored.
     */
    private fun fromAppModel(model:Model):ModelV0
    {
        val fromAppTap:(Model.Tap)->ModelV0.Tap = {
            when (it) {
                is Model.Tap.MinimizeTrackpad -> ModelV0.Tap.MinimizeTrackpad()
                is Model.Tap.Click -> ModelV0.Tap.Click()
                is Model.Tap.LongClick -> ModelV0.Tap.LongClick()
            }
        }
        val fromAppDrag:(Model.Drag)->ModelV0.Drag = {
            when (it) {
                is Model.Drag.Gesture -> ModelV0.Drag.Gesture()
                is Model.Drag.Pinch -> ModelV0.Drag.Pinch()
                is Model.Drag.Move -> ModelV0.Drag.Move()
            }
        }
        return ModelV0(
            model.tapAction.opt?.let(fromAppTap),
            model.doubleTapAction.opt?.let(fromAppTap),
            model.longTapAction.opt?.let(fromAppTap),
            model.dragAction.opt?.let(fromAppDrag),
            model.doubleTapDragAction.opt?.let(fromAppDrag),
            model.longTapDragAction.opt?.let(fromAppDrag)
        )
    }

    /**
     * Three tap slots take Tap values and three drag slots take Drag values.
     */
    data class Model(
        val tapAction:SerializableOpt<Tap>,
        val doubleTapAction:SerializableOpt<Tap>,
        val longTapAction:SerializableOpt<Tap>,
        val dragAction:SerializableOpt<Drag>,
        val doubleTapDragAction:SerializableOpt<Drag>,
        val longTapDragAction:SerializableOpt<Drag>)
        :Serializable
    {
        sealed class Tap:Serializable
        {
            data class MinimizeTrackpad(val i:Int = 0):Tap()
            data class Click(val i:Int = 0):Tap()
            data class LongClick(val i:Int = 0):Tap()
        }

        sealed class Drag:Serializable
        {
            data class Gesture(val i:Int = 0):Drag()
            data class Pinch(val i:Int = 0):Drag()
            data class Move(val i:Int = 0):Drag()
        }
    }

    /**
     * Root type of whatever is deserialized. accept lets doGet turn any stored version into
     * ModelV0 through a visitor, without casting to each version.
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
     * Java serialization records these class names and their fields, so renaming or reshaping
     * ModelV0 or its nested classes can make existing data unreadable, which doGet treats as a
     * failure.
     */
    private data class ModelV0(
        val tapAction:Tap?,
        val doubleTapAction:Tap?,
        val longTapAction:Tap?,
        val dragAction:Drag?,
        val doubleTapDragAction:Drag?,
        val longTapDragAction:Drag?)
        :PersistedModel
    {
        // Double dispatch: hands this concrete version to the visitor's matching visit overload.
        override fun <R> accept(v:PersistedModel.Visitor<R>):R = v.visit(this)

        sealed class Tap:Serializable
        {
            class MinimizeTrackpad:Tap()
            class Click:Tap()
            class LongClick:Tap()
        }

        sealed class Drag:Serializable
        {
            class Gesture:Drag()
            class Pinch:Drag()
            class Move:Drag()
        }
    }

    // maps any persisted model version to the current ModelV0
    private object MigrationVisitor:PersistedModel.Visitor<ModelV0>
    {
        /**
         * ModelV0 is the only version, so migration returns it unchanged.
         */
        override fun visit(m:ModelV0):ModelV0 = m
    }
}
