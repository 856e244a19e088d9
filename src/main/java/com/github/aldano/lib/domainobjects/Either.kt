/*
 * Serializable two-case union that holds either an A value or a B value.
 */
package com.github.aldano.lib.domainobjects

import java.io.Serializable

sealed class Either<A,B>:Serializable
{
    data class A<A,B>(val a:A):Either<A,B>()
    data class B<A,B>(val b:B):Either<A,B>()
}
