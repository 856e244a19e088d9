package com.github.aldano.lib.prop

import java.io.Closeable

/**
 * A [MutableProp] that keeps its value through [doGet] and [doSet], and tells its listeners of
 * every set.
 */
abstract class Prop<Context,Value>:MutableProp<Context,Value>
{
    private val listeners = mutableSetOf<(ReadOnlyProp.Change<Context,Value>)->Unit>()

    final override lateinit var change:ReadOnlyProp.Change<Context,Value>
        private set

    protected abstract fun doGet(context:Context):Value

    protected abstract fun doSet(context:Context,value:Value)

    override fun get(context:Context):Value = doGet(context)

    override fun set(context:Context,value:Value)
    {
        doSet(context,value)
        notifyListeners(ReadOnlyProp.Change(this,context,value))
    }

    protected fun notifyListeners(change:ReadOnlyProp.Change<Context,Value>)
    {
        this.change = change
        // A copy, so listeners may close themselves or add others while being told.
        listeners.toList().forEach {it(change)}
    }

    override fun listen(context:Context,onChanged:(ReadOnlyProp.Change<Context,Value>)->Unit):Closeable
    {
        val listening = listen(onChanged)
        onChanged(ReadOnlyProp.Change(this,context,get(context)))
        return listening
    }

    override fun listen(onChanged:(ReadOnlyProp.Change<Context,Value>)->Unit):Closeable
    {
        // A new lambda per call, so the same onChanged can listen twice and be closed once.
        val listener:(ReadOnlyProp.Change<Context,Value>)->Unit = {onChanged(it)}
        listeners += listener
        return Closeable {listeners -= listener}
    }
}
