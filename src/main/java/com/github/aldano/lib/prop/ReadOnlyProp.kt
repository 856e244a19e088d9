package com.github.aldano.lib.prop

import java.io.Closeable

/**
 * A value that depends on a context, and whose changes can be listened to.
 */
interface ReadOnlyProp<Context,Value>
{
    operator fun get(context:Context):Value

    /**
     * the latest change of this prop.
     */
    val change:Change<Context,Value>

    /**
     * calls [onChanged] at once with the current value for [context], then on each later change.
     */
    fun listen(context:Context,onChanged:(Change<Context,Value>)->Unit):Closeable

    /**
     * calls [onChanged] on each later change. Closing the result stops it.
     */
    fun listen(onChanged:(Change<Context,Value>)->Unit):Closeable

    /**
     * [prop] took [newValue] in [context].
     */
    class Change<Context,Value>(val prop:ReadOnlyProp<Context,Value>,val context:Context,val newValue:Value)
}
