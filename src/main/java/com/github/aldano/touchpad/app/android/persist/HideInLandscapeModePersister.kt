/*
 * Persists a single Boolean under this object's qualified name in the default shared preferences,
 * using the doGet and doSet overrides of Prop. Writing stores the encoded ModelV0. Reading
 * Base64-decodes the string, deserializes a PersistedModel, migrates it to ModelV0 via the visitor
 * and returns its value, with false as the default.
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

object HideInLandscapeModePersister:Prop<Context,Boolean>()
{
    /**
     * key used to store value in shared preferences using [SharedPreferences].
     */
    private val sharedPrefKey = this::class.qualifiedName

    private interface PersistedModel:Serializable
    {
        // Adding a stored version means adding a visit overload here and a mapping in
        // MigrationVisitor to the current model.
        interface Visitor<R>
        {
            fun visit(m:ModelV0):R
        }

        fun <R> accept(v:Visitor<R>):R
    }

    /**
     * Old data is read back by Java deserialization, so its name and field must stay as they are.
     */
    private data class ModelV0(
            val value:Boolean):PersistedModel
    {
        override fun <R> accept(v:PersistedModel.Visitor<R>):R
                = v.visit(this)
    }

    private fun toAppModel(m:ModelV0):Boolean
            = m.value

    private fun fromAppModel(value:Boolean):ModelV0
            = ModelV0(value)

    private object MigrationVisitor:PersistedModel.Visitor<ModelV0>
    {
        override fun visit(m:ModelV0) = m
    }

    override fun doGet(context:Context):Boolean
    {
        // For example, stored ModelV0(true) yields true. A missing key yields null and then false,
        // with no log. Bad Base64, a failed read or a wrong type throws in mapCatching, and
        // getOrElse logs it and yields false.
        return context.getDefaultSharedPreferences()
                .runCatching {
                    getString(sharedPrefKey,null)
                }
                .mapCatching {
                    it?.run {
                        Base64.decode(it,Base64.DEFAULT)
                                .run {
                                    ObjectInputStream(ByteArrayInputStream(this))
                                            .readObject() as PersistedModel
                                }
                    }
                }
                .map {
                    it?.accept(MigrationVisitor)
                }
                .map {
                    it?.let(::toAppModel)
                }
                .getOrElse {
                    Crashlytics.logException(Throwable("failed to parse persisted model",it))
                    null
                }
                ?: false
    }

    override fun doSet(context:Context,value:Boolean)
    {
        context.getDefaultSharedPreferences().editAndCommit {
            putString(sharedPrefKey,fromAppModel(value).encodeToString())
        }
    }
}
