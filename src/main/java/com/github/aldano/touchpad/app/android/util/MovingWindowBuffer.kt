/*
 * Holds only the newest maxSampleCount samples and hands them all out at once, emptying the
 * buffer; a single lock keeps the two operations from interleaving.
 */
package com.github.aldano.touchpad.app.android.util

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class MovingWindowBuffer<Element:Any>(maxSampleCount:Int)
{
    private val samples = ArrayBlockingQueue<Element>(maxSampleCount)

    private val lock = ReentrantLock()

    fun add(sample:Element)
    {
        lock.withLock {
            // A full queue drops its oldest entry first; with capacity 3 holding a,b,c, adding d
            // leaves b,c,d, and put never blocks.
            if (samples.remainingCapacity() == 0)
            {
                samples.take() // take (remove) the oldest element
            }
            samples.put(sample)
        }
    }

    fun consume():List<Element>
    {
        lock.withLock {
            return generateSequence { samples.poll() }.toList()
        }
    }
}
