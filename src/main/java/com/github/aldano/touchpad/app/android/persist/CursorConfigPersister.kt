/*
 * Saves and restores the cursor configuration as one string in the default shared preferences.
 * Writing turns the app's Cursor.Config into ModelV0, a flat record of plain values and position
 * computers, and stores the string from encodeToString. Reading expects Base64 of a
 * Java-serialized object. It decodes and deserializes that object, passes it through the migration
 * visitor and maps it back to a Cursor.Config. A missing entry and a failed read both produce a
 * built-in default config.
 */
package com.github.aldano.touchpad.app.android.persist

import android.content.Context
import android.graphics.Color
import android.util.Base64

import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.androidlib.core.getColorCompat
import com.github.aldano.androidlib.core.getDefaultSharedPreferences
import com.github.aldano.lib.prop.Prop
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.service.Cursor
import com.github.aldano.touchpad.app.android.util.ResourceValue
import com.github.aldano.touchpad.app.android.util.ic_baseline_radio_button_checked_24px

import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable

object CursorConfigPersister:Prop<Context,Cursor.Config>(){
    /**
     * The key is this object's qualified class name, so renaming or moving the object leaves
     * earlier saves unread and the default is returned.
     */
    private val sharedPrefKey = this::class.qualifiedName

    /**
     * Any step of the chain may yield null, which falls through to the default below rather than
     * throwing.
     */
    override fun doGet(context: Context): Cursor.Config {
        val preferences = context.getDefaultSharedPreferences()
        return try {
            preferences
                .getString(sharedPrefKey,null)
                ?.let { Base64.decode(it,Base64.DEFAULT) }
                ?.let { ObjectInputStream(ByteArrayInputStream(it)) }
                ?.let { it.readObject() as PersistedModel }
                ?.accept(MigrationVisitor)
                ?.let { it.toAppModel() }
        } catch (e:Throwable) {
            // Throwable catches bad Base64, unknown or changed classes and a failed cast to
            // PersistedModel alike; the cause is wrapped so the log says which step failed.
            Crashlytics.logException(Throwable("failed to parse persisted model",e))
            null
        } ?: let {
            // The default centers the home position in both orientations, uses 32px strokes and an
            // opaque white cursor (argb with every channel 1f), and sizes it to
            // min_touchable_length.
            Cursor.Config(
                Cursor.Config.HomeXyComputer(
                    xComputer = Cursor.PositionComputer.Centered(),
                    yComputer = Cursor.PositionComputer.Centered()
                ),
                Cursor.Config.HomeXyComputer(
                    xComputer = Cursor.PositionComputer.Centered(),
                    yComputer = Cursor.PositionComputer.Centered()
                ),
                movePaint = Cursor.SerializablePaint(
                    color = context.getColorCompat(R.color.cursor_default__move),
                    strokeWidth = 32f
                ),
                dragPaint = Cursor.SerializablePaint(
                    color = context.getColorCompat(R.color.cursor_default__drag__record),
                    strokeWidth = 32f
                ),
                cursorColor = Color.argb(1f,1f,1f,1f),
                cursorSize = Cursor.LayoutParam(
                    value = context.resources
                        .getDimensionPixelSize(R.dimen.min_touchable_length))
                ,
                cursorDrawableResId = ic_baseline_radio_button_checked_24px()
            )
        }
    }

    override fun doSet(context: Context, value: Cursor.Config) {
        // Each save replaces the whole stored config under the single key.
        context.getDefaultSharedPreferences().editAndCommit {
            it.putString(sharedPrefKey,value.fromAppModel().encodeToString())
        }
    }

    /**
     * Each stored format version is one model type with its own visit overload, so a migration
     * visitor can upgrade whichever version was read.
     */
    private interface PersistedModel:Serializable {
        interface Visitor<R> {
            fun visit(m:ModelV0):R
        }
        fun <R> accept(v:Visitor<R>):R
    }

    /**
     * Paints and the layout param are flattened to primitives here. Adding, removing or retyping a
     * field changes this class's serialized form, and because no serialVersionUID is declared,
     * older saves would then fail to deserialize and fall back to the default.
     */
    private data class ModelV0(
        val xPortraitPositionComputer:PositionComputerV0,
        val yPortraitPositionComputer:PositionComputerV0,
        val xLandscapePositionComputer:PositionComputerV0,
        val yLandscapePositionComputer:PositionComputerV0,
        val moveStrokeColor:Int,
        val moveStrokeWidth:Float,
        val dragStrokeColor:Int,
        val dragStrokeWidth:Float,
        val cursorColor:Int,
        val cursorSize:Int,
        val cursorDrawable:ResourceValue):PersistedModel{
        override fun <R> accept(v:PersistedModel.Visitor<R>):R {
            return v.visit(this)
        }
    }

    /**
     * Stored counterpart of Cursor.PositionComputer; Custom keeps the percentage exactly as given.
     */
    sealed class PositionComputerV0:Serializable {
        class Centered:PositionComputerV0()
        class Custom(val percentage:Float):PositionComputerV0()
    }

    // brings any persisted model version up to the latest one
    private object MigrationVisitor:PersistedModel.Visitor<ModelV0> {
        /**
         * ModelV0 is currently the only and latest version, so migration returns it unchanged.
         */
        override fun visit(m:ModelV0):ModelV0 {
            return m
        }
    }

    private fun Cursor.Config.fromAppModel():ModelV0 {
        // Maps each kind of position computer to its stored twin, one to one.
        val toPersisted:(Cursor.PositionComputer)->PositionComputerV0 = f@{
            when (it) {
                is Cursor.PositionComputer.Centered -> {
                    return@f PositionComputerV0.Centered()
                }
                is Cursor.PositionComputer.Custom -> {
                    return@f PositionComputerV0.Custom(it.percentage)
                }
            }
        }
        // Portrait and landscape each contribute an x and a y computer, giving four fields;
        // cursorSize keeps only the LayoutParam's raw value.
        return ModelV0(
            xPortraitPositionComputer = toPersisted(portraitHomeXyComputer.xComputer),
            yPortraitPositionComputer = toPersisted(portraitHomeXyComputer.yComputer),
            xLandscapePositionComputer = toPersisted(landscapeHomeXyComputer.xComputer),
            yLandscapePositionComputer = toPersisted(landscapeHomeXyComputer.yComputer),
            moveStrokeColor = movePaint.color,
            moveStrokeWidth = movePaint.strokeWidth,
            dragStrokeColor = dragPaint.color,
            dragStrokeWidth = dragPaint.strokeWidth,
            cursorColor = cursorColor,
            cursorSize = cursorSize.value,
            cursorDrawable = cursorDrawableResId)
    }

    private fun ModelV0.toAppModel():Cursor.Config {
        // Inverse of the mapping in fromAppModel, so Custom(0.25f) survives a save and load as
        // Custom(0.25f).
        val toApp:(PositionComputerV0)->Cursor.PositionComputer = f@{
            when (it) {
                is PositionComputerV0.Centered -> {
                    return@f Cursor.PositionComputer.Centered()
                }
                is PositionComputerV0.Custom -> {
                    return@f Cursor.PositionComputer.Custom(it.percentage)
                }
            }
        }
        // Rebuilds the paints and the LayoutParam from the flattened primitives, field for field
        // as they were written.
        return Cursor.Config(
            portraitHomeXyComputer = Cursor.Config.HomeXyComputer(
                xComputer = toApp(xPortraitPositionComputer),
                yComputer = toApp(yPortraitPositionComputer)),
            landscapeHomeXyComputer = Cursor.Config.HomeXyComputer(
                xComputer = toApp(xLandscapePositionComputer),
                yComputer = toApp(yLandscapePositionComputer)),
            movePaint = Cursor.SerializablePaint(moveStrokeColor,moveStrokeWidth),
            dragPaint = Cursor.SerializablePaint(dragStrokeColor,dragStrokeWidth),
            cursorColor = cursorColor,
            cursorSize = Cursor.LayoutParam(cursorSize),
            cursorDrawableResId = cursorDrawable)
    }
}
