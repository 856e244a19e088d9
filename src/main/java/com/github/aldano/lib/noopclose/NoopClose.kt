/*
 * Wraps a value as a Closeable whose close does nothing, so wrapee stays open.
 */
package com.github.aldano.lib.noopclose

import java.io.Closeable

class NoopClose<Wrapee:Any>(val wrapee:Wrapee):Closeable
{
    override fun close()
    {
    }
}
