/*
 * runs a block that opens a resource at most once, unless close came first, and closes that
 * resource on close; the lock keeps a run and a close from racing.
 */
package com.github.aldano.touchpad.app.android

import java.io.Closeable
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class RunIfNotClosedYet(private val block:()->Closeable):Closeable
{
    // null means neither run nor closed; afterwards it holds the block's result or a no-op marker.
    private var closeable:Closeable? = null
    private val lock = ReentrantLock()

    fun runIfNotClosedYet()
    {
        lock.withLock {
            if (closeable == null)
            {
                closeable = block()
            }
        }
    }

    override fun close()
    {
        lock.withLock {
            // closing before running marks this as closed so the block never runs
            if (closeable == null)
            {
                closeable = Closeable {}
            }
            closeable!!.close()
        }
    }
}
