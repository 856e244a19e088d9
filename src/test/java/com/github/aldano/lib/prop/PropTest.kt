/*
 * Checks prop listening. Listening to a list of props first reports null and then each prop that
 * changed, and nothing more after close. RaiiProp closes its old resource before it makes the next
 * one, and closes it again on close. Events are collected in lists and compared at the end, so
 * their order is part of what is tested.
 */
package com.github.aldano.lib.prop

import com.github.aldano.lib.optional.Opt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.Closeable

class PropTest
{
    @Test
    fun listenersHearNullFirstThenThePropThatChanged()
    {
        val a = DataProp(1)
        val b = DataProp("x")
        val heard = mutableListOf<ReadOnlyProp<*,*>?>()
        val listening = listOf(a,b).listen {heard += it}
        b.value = "y"
        a.value = 2
        listening.close()
        // This change comes after close, so heard stays at three entries.
        a.value = 3
        assertEquals(listOf(null,b,a),heard)

        // one prop listened in a context hears its current value first
        val values = mutableListOf<Int>()
        a.listen(Unit) {values += it.newValue}.use {a.value = 4}
        a.value = 5
        assertEquals(listOf(3,4),values)
    }

    @Test
    fun raiiPropClosesTheOldValueBeforeMakingTheNextAndOnClose()
    {
        val log = mutableListOf<String>()
        fun make(name:String):Opt<Closeable> = Opt.of(Closeable {log += "close $name"}).also {log += "make $name"}
        val prop = RaiiProp<Closeable>(Opt.none())
        val held = mutableListOf<Closeable?>()
        prop.listen {held += it.newValue().opt}
        prop.value = {make("a")}
        prop.value = {make("b")}
        prop.close()
        assertEquals(listOf("make a","close a","make b","close b"),log)
        assertNull(prop.value().opt)
        // Three values reached the listener, and the last one, sent on close, is empty.
        assertEquals(3,held.size)
        assertNull(held.last())
    }
}
