/*
 * Option type that holds either Some value or None. Every None equals any other None and hashes to
 * 0. The companion builds either case, and of picks the case by checking for null.
 */
package com.github.aldano.lib.optional

import java.io.Serializable

/**
 * Option type.
 */
sealed class Opt<out Wrapped>:Serializable
{
    // Null exactly when this is None, since Some requires a non-null value.
    abstract val opt:Wrapped?

    data class Some<Wrapped:Any>(override val opt:Wrapped):Opt<Wrapped>()
    {
    }

    class None<Wrapped>:Opt<Wrapped>()
    {
        override fun equals(other:Any?):Boolean
        {
            return other is None<*>
        }

        override fun toString():String
        {
            return this::class.simpleName+"()"
        }

        override val opt:Wrapped?
            get() = null

        override fun hashCode():Int
        {
            return 0
        }
    }

    companion object
    {
        fun <Wrapped:Any> some(wrapped:Wrapped):Some<Wrapped> = Some(wrapped)
        fun <Wrapped> none():None<Wrapped> = None()
        // Null gives None and anything else gives Some, e.g. of(5) is Some(5).
        fun <Wrapped> of(wrapped:Wrapped?):Opt<Wrapped> = wrapped?.let{some(it)} ?: none()
        fun <Wrapped> of():Opt<Wrapped> = none()
    }
}
