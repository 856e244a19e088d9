package com.github.aldano.lib.domainobjects

import kotlin.reflect.full.safeCast

/**
 * data class-like base class whose equals, hashCode and toString are derived from [dataMembers].
 */
abstract class DataClass(private val dataMembers:List<Any?>):DataObject
{
    final override fun equals(other:Any?):Boolean
    {
        // Only an instance of this object's runtime class or a subclass can be equal, and then
        // only when the data member lists are equal.
        val dc = this::class.safeCast(other)
        if (dc != null)
        {
            return dc.dataMembers == this.dataMembers
        }
        return false
    }

    final override fun hashCode():Int
    {
        return dataMembers.hashCode()
    }

    final override fun toString():String
    {
        // For data members [1, 2] in class Point this gives "Point(1,2)".
        return this::class.simpleName+dataMembers.joinToString(",","(",")")
    }
}
