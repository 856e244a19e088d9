/*
 * Serializable contract that makes implementers redeclare equals, hashCode and toString.
 */
package com.github.aldano.lib.domainobjects

import java.io.Serializable

interface DataObject:Serializable
{
    override fun equals(other:Any?):Boolean
    override fun hashCode():Int
    override fun toString():String
}
