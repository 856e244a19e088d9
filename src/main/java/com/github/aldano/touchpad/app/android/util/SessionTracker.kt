/*
 * Hands out Session tokens of which only the most recently started counts as active, so starting a
 * new session makes every earlier one stale. The checks compare a given session with the active
 * one under a lock, and Session's methods delegate to them with itself as the argument.
 */
package com.github.aldano.touchpad.app.android.util

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SessionTracker
{
    private val lock = ReentrantLock()

    // Each Session() is a new inner instance with identity equality, so no two sessions from this
    // iterator are equal.
    private val sessionFactory = generateSequence {
        Session()
    }.iterator()

    private var activeSession = sessionFactory.next()

    fun getActiveSession():Session
    {
        return activeSession
    }

    fun startNewSession():Session
    {
        lock.withLock {
            activeSession = sessionFactory.next()
            return activeSession
        }
    }

    fun <Return> doIfIsSameSessionElse(session:Session,ifTrue:()->Return,ifFalse:()->Return):Return
    {
        lock.withLock {
            return when (session)
            {
                activeSession -> ifTrue()
                else -> ifFalse()
            }
        }
    }

    fun <Return> doIfIsSameSession(session:Session,block:()->Return):Return?
    {
        // This unlocked check skips the lock for stale sessions; it is repeated under the lock
        // because a new session may start between the two checks.
        return when (session)
        {
            activeSession -> lock.withLock {
                when (session)
                {
                    activeSession -> return block()
                    else -> null
                }
            }
            else -> null
        }
    }

    fun <Return> doIfNotSameSession(session:Session,block:()->Return):Return?
    {
        return when (session)
        {
            activeSession -> null
            else -> lock.withLock {
                when (session)
                {
                    activeSession -> null
                    else -> return block()
                }
            }
        }
    }

    inner class Session
    {
        fun <Return> doIfActiveElse(ifTrue:()->Return,ifFalse:()->Return):Return
        {
            return doIfIsSameSessionElse(this,ifTrue,ifFalse)
        }

        fun <Return> doIfActive(block:()->Return):Return?
        {
            return doIfIsSameSession(this,block)
        }

        fun <Return> doIfNotActive(block:()->Return):Return?
        {
            return doIfNotSameSession(this,block)
        }

        fun postOnUiThread(block:()->Unit)
        {
            // The active check runs when the posted block executes, not when it is posted, so
            // starting a new session before then drops the block.
            com.github.aldano.androidlib.core.postOnUiThread {
                doIfActive(block)
            }
        }
    }
}
