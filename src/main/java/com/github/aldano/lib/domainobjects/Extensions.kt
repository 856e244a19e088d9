/*
 * Turns any Serializable receiver into a byte array using Java object serialization.
 */
package com.github.aldano.lib.domainobjects

import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable

fun Serializable.serialize():ByteArray
{
    val baOut = ByteArrayOutputStream()
    ObjectOutputStream(baOut).use {
        it.writeObject(this)
        return baOut.toByteArray()
    }
}
