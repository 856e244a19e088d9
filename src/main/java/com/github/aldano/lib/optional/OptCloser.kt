/*
 * Closeable adapter that closes the wrapped value when the Opt is Some and does nothing for None.
 */
package com.github.aldano.lib.optional

import java.io.Closeable

class OptCloser<Wrapped:Closeable>(val opt:Opt<Wrapped>):Closeable
{
    override fun close()
    {
        when (opt)
        {
            is Opt.Some<*> ->
            {
                opt.opt.close()
            }
            is Opt.None<*> ->
            {}
        }
    }
}
