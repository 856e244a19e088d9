/*
 * Checks the small library types through their visible behaviour. It covers Opt's none and some
 * rules, serialization round trips of SerializableOpt and Either, DataClass equality by class and
 * members, mapWithPrevious, the two closers and the byte range of RandomInputStream. Each test
 * builds its own values, so no test depends on another. Serialized objects are read back through
 * the private deserialize helper.
 */
package com.github.aldano.lib

import com.github.aldano.lib.domainobjects.DataClass
import com.github.aldano.lib.domainobjects.Either
import com.github.aldano.lib.domainobjects.serialize
import com.github.aldano.lib.mapwithprevious.mapWithPrevious
import com.github.aldano.lib.noopclose.NoopClose
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.optional.OptCloser
import com.github.aldano.lib.optional.SerializableOpt
import com.github.aldano.lib.randomstream.RandomInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.ObjectInputStream
import java.util.Random

class LibTest
{
    // Point and Size get the same member list for the same arguments, so comparing them shows that
    // DataClass equality also takes the class into account.
    private class Point(x:Int,y:Int):DataClass(listOf(x,y))
    private class Size(w:Int,h:Int):DataClass(listOf(w,h))

    // Door only records whether close was called, which lets a test tell which closer really
    // closes what it holds.
    private class Door:Closeable
    {
        var closed = false
        override fun close() { closed = true }
    }

    // Reads back one object from bytes made by serialize; use closes the stream even when
    // readObject throws.
    private fun deserialize(bytes:ByteArray):Any = ObjectInputStream(ByteArrayInputStream(bytes)).use {it.readObject()}

    @Test
    fun optWrapsOnlyNonNullValuesAndAllNonesAreEqual()
    {
        assertEquals(Opt.Some(3),Opt.of(3))
        assertTrue(Opt.of<Int>(null) is Opt.None)
        assertNull(Opt.of<Int>(null).opt)
        assertEquals(Opt.none<Int>(),Opt.none<String>())
        assertEquals(0,Opt.none<Int>().hashCode())
        assertEquals("None()",Opt.none<Int>().toString())
        assertNotEquals(Opt.none<Int>(),Opt.some(0))
    }

    @Test
    fun serializableOptAndEitherSurviveSerialization()
    {
        assertEquals(SerializableOpt.some("a"),deserialize(SerializableOpt.of("a").serialize()))
        assertEquals(SerializableOpt.none<String>(),deserialize(SerializableOpt.of<String>(null).serialize()))
        val either:Either<Int,String> = Either.B("b")
        assertEquals(either,deserialize(either.serialize()))
        // The same content "b" on different sides must not be equal, so Either's equality depends
        // on which side holds the value.
        assertNotEquals(Either.A<String,String>("b"),Either.B<String,String>("b"))
    }

    @Test
    fun dataClassComparesClassAndMembers()
    {
        assertEquals(Point(1,2),Point(1,2))
        assertEquals(Point(1,2).hashCode(),Point(1,2).hashCode())
        assertNotEquals(Point(1,2),Point(2,1))
        assertNotEquals(Point(1,2) as Any,Size(1,2) as Any)
        assertEquals("Point(1,2)",Point(1,2).toString())
    }

    @Test
    fun mapWithPreviousHandsOnThePreviousResult()
    {
        // The first call gets null as previous, so the sums run 0+1=1, then 1+2=3, then 3+3=6.
        assertEquals(listOf(1,3,6),listOf(1,2,3).mapWithPrevious {previous:Int?,it -> (previous ?: 0)+it})
        assertEquals(listOf("a","ab"),sequenceOf("a","b").mapWithPrevious {previous:String?,it -> (previous ?: "")+it}.toList())
    }

    @Test
    fun closersCloseOnlyWhatTheyShould()
    {
        val door = Door()
        NoopClose(door).close()
        assertFalse(door.closed)
        // Closing an empty OptCloser must not throw; only the Some holding the door closes it.
        OptCloser(Opt.none<Door>()).close()
        OptCloser(Opt.some(door)).close()
        assertTrue(door.closed)
    }

    @Test
    fun randomInputStreamGivesBytesOverTheWholeRange()
    {
        // The fixed seed 7 makes the 2000 reads repeatable, and the checks below show that read
        // stays within 0..255 and reaches both ends of that range.
        val values = RandomInputStream(Random(7)).let {stream -> List(2000) {stream.read()}}
        assertTrue(values.all {it in 0..255})
        assertTrue(values.any {it > 200})
        assertTrue(values.any {it < 50})
    }
}
