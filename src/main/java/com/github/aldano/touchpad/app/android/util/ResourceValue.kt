package com.github.aldano.touchpad.app.android.util

import java.io.Serializable

/**
 * Equality depends only on class: any instance of this object's class compares equal, and every
 * hash is 0.
 */
abstract class ResourceValue:Serializable
{
    override fun equals(other:Any?):Boolean
    {
        return this::class.isInstance(other)
    }

    override fun hashCode():Int
    {
        return 0
    }

    abstract val value:Int
}
