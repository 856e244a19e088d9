package com.github.aldano.androidlib.core.activity

import android.content.Context
import android.content.Intent

import java.io.Serializable

/**
 * For the companion of an activity or service [C] that is started with params [P]; [factory]
 * says which of the two it is.
 */
abstract class ContextCompanionWithStart<C:Context,P:Serializable>(private val factory:(Class<out Context>,Serializable)->ContextIntent)
{
    abstract val contextClass:Class<C>

    fun start(context:Context,params:P,flags:Int = 0) = toIntent(params).start(context,flags)

    fun toIntent(params:P):ContextIntent = factory(contextClass,params)

    /**
     * the params that [start] or [toIntent] put into [intent].
     */
    @Suppress("UNCHECKED_CAST")
    fun fromIntent(intent:Intent):P = intent.getSerializableExtra(ContextIntent.EXTRA_PARAMS) as P
}
