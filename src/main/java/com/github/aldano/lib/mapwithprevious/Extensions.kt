/*
 * Maps each element together with the result produced for the element before it, passing null for
 * the first element.
 */
package com.github.aldano.lib.mapwithprevious

fun <T:Any,R> Sequence<T>.mapWithPrevious(block:(R?,T)->R):Sequence<R>
{
    var previous:R? = null
    // Lazy: block runs only as the sequence is iterated.
    return this.map {
        block(previous,it)
            .also {
                previous = it
            }
    }
}

fun <T,R> Iterable<T>.mapWithPrevious(block:(R?,T)->R):Iterable<R>
{
    var previous:R? = null
    return this.map {
        block(previous,it)
            .also {
                previous = it
            }
    }
}
