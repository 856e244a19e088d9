/*
 * Option type limited to Serializable values, built like Opt: Some wraps a non-null value and None
 * wraps nothing. Every None equals any other None and hashes to 0.
 */
package com.github.aldano.lib.optional

import java.io.Serializable

/**
 * Option type for [Serializable] values.
 */
sealed class SerializableOpt<out Wrapped:Serializable>:Serializable
{
    // Null exactly when this is None.
    abstract val opt:Wrapped?

    data class Some<Wrapped:Serializable>(override val opt:Wrapped):SerializableOpt<Wrapped>()
    {
    }

    class None<Wrapped:Serializable>:SerializableOpt<Wrapped>()
    {
        override fun equals(other:Any?):Boolean
        {
            // True for any None, whatever its type argument, which matches hashCode always
            // returning 0.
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
        fun <Wrapped:Serializable> some(wrapped:Wrapped):Some<Wrapped> = Some(wrapped)
        fun <Wrapped:Serializable> none():None<Wrapped> = None()
        // Null gives None and anything else gives Some.
        fun <Wrapped:Serializable> of(wrapped:Wrapped?):SerializableOpt<Wrapped> = wrapped?.let{some(it)} ?: none()
        // Unlike Opt.of(), this empty overload is typed as None, not as the sealed base.
        fun <Wrapped:Serializable> of():None<Wrapped> = none()
    }
}
