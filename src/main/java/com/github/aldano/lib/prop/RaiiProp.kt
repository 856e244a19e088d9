package com.github.aldano.lib.prop

import com.github.aldano.lib.optional.Opt

import java.io.Closeable

/**
 * Holds at most one [Closeable]. Its value is set as a factory: the one held is closed before the
 * factory makes the next. Reading gives a function that returns the one held.
 */
class RaiiProp<Wrapped:Closeable>(initialValue:Opt<Wrapped>):Prop<Unit,()->Opt<Wrapped>>(),Closeable
{
    private var current = initialValue

    override fun doGet(context:Unit):()->Opt<Wrapped>
    {
        val held = current
        return {held}
    }

    override fun doSet(context:Unit,value:()->Opt<Wrapped>)
    {
        val old = current
        current = Opt.none()
        old.opt?.close()
        current = value()
    }

    override fun set(context:Unit,value:()->Opt<Wrapped>)
    {
        // Listeners get the one now held, not the factory, so reading a change makes nothing.
        doSet(context,value)
        notifyListeners(ReadOnlyProp.Change(this,context,doGet(context)))
    }

    override fun close() = set(Unit) {Opt.none()}
}
