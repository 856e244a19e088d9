/*
 * Keeps the trackpad replay paint settings in default shared preferences as a Base64 string
 * holding a Java-serialized versioned model. doGet decodes and deserializes that string, passes it
 * through MigrationVisitor to reach ModelV0 and builds a ReplayPaintConfig from it. doSet stores
 * the stroke color and width of the given config as a ModelV0.
 */
package com.github.aldano.touchpad.app.android.persist

import android.content.Context
import android.util.Base64
import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.encodeToString
import com.github.aldano.androidlib.core.getColorCompat
import com.github.aldano.androidlib.core.getDefaultSharedPreferences
import com.github.aldano.lib.prop.Prop
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.service.Cursor
import com.github.aldano.touchpad.app.android.service.Trackpad
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable

object ReplayPaintConfigPersister:Prop<Context,Trackpad.ReplayPaintConfig>()
{
    override fun doGet(context:Context):Trackpad.ReplayPaintConfig
    {
        val sharedPref = context.getDefaultSharedPreferences()
        // A failure in decoding or deserializing is logged and gives the default below; a missing
        // key gives null and the same default with nothing logged.
        return runCatching {sharedPref.getString(sharedPrefKey,null)}
            .mapCatching {sharedPrefValue ->
                sharedPrefValue?.let {sp ->
                    val byteArrayInputStream = ByteArrayInputStream(Base64.decode(sp,Base64.DEFAULT))
                    ObjectInputStream(byteArrayInputStream).readObject() as PersistedModel
                }
            }
            .map {it?.accept(MigrationVisitor)}
            .map {it?.toAppModel()}
            .onFailure {
                Crashlytics.logException(Throwable("failed to parse persisted model",it))
            }
            .getOrNull()
                ?: Trackpad.ReplayPaintConfig(Cursor.SerializablePaint(context.getColorCompat(R.color.cursor_default__drag__replay), 64f))
    }

    override fun doSet(context:Context,value:Trackpad.ReplayPaintConfig)
    {
        // Only the preference is written here, and no job is started.
        context.getDefaultSharedPreferences().editAndCommit {
            it.putString(sharedPrefKey,value.fromAppModel().encodeToString())
        }
    }

    private fun ModelV0.toAppModel() =
        Trackpad.ReplayPaintConfig(Cursor.SerializablePaint(strokeColor, strokeWidth))

    private fun Trackpad.ReplayPaintConfig.fromAppModel():ModelV0
    {
        // Only the paint's color and stroke width are stored, so any other paint setting is lost
        // on a round trip.
        return ModelV0(paint.color, paint.strokeWidth)
    }

    /**
     * ModelV0 is the only version, so migrating returns the model unchanged.
     */
    private object MigrationVisitor:PersistedModel.Visitor<ModelV0>
    {
        override fun visit(m:ModelV0):ModelV0 = m
    }

    private interface PersistedModel: Serializable
    {
        interface Visitor<R>
        {
            fun visit(m:ModelV0):R
        }

        fun <R> accept(v:Visitor<R>):R
    }

    /**
     * With no serialVersionUID, changing these field names or types changes the serialized form,
     * and saved data then reads back as the default.
     */
    private data class ModelV0(
        val strokeColor:Int,
        val strokeWidth:Float):PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R = v.visit(this)
    }

    private val sharedPrefKey = ReplayPaintConfigPersister::class.qualifiedName
}
