package com.github.aldano.lib.prop

import java.io.Closeable

val <Value> ReadOnlyProp<Unit,Value>.value:Value
    get() = get(Unit)

var <Value> MutableProp<Unit,Value>.value:Value
    get() = get(Unit)
    set(value) = set(Unit,value)

@JvmName("getValueOf")
fun <Value> ReadOnlyProp<Unit,Value>.getValue():Value = get(Unit)

@JvmName("setValueOf")
infix fun <Value> MutableProp<Unit,Value>.setValue(value:Value) = set(Unit,value)

/**
 * calls [listener] once now with null, to set up the initial state, then with the prop that
 * changed on each change of any of these props.
 */
fun List<ReadOnlyProp<*,*>>.listen(listener:(ReadOnlyProp<*,*>?)->Unit):Closeable
{
    val listenings = map {prop -> prop.listen {listener(it.prop)}}
    listener(null)
    return Closeable {listenings.forEach {it.close()}}
}

@JvmName("listenTo")
fun listen(props:List<ReadOnlyProp<*,*>>,listener:(ReadOnlyProp<*,*>?)->Unit):Closeable = props.listen(listener)

/**
 * this change, as a change of [prop] whose value is [transform] of this change's value.
 */
fun <Context,Value,Mapped> ReadOnlyProp.Change<Context,Value>.map(prop:ReadOnlyProp<Context,Mapped>,transform:(Value)->Mapped):ReadOnlyProp.Change<Context,Mapped>
{
    return ReadOnlyProp.Change(prop,context,transform(newValue))
}

/**
 * this prop read in the context that [contextFactory] gives at each use.
 */
fun <Context,Value> ReadOnlyProp<Context,Value>.withContext(contextFactory:()->Context):ReadOnlyProp<Unit,Value>
{
    val prop = this
    return object:ReadOnlyProp<Unit,Value>
    {
        override fun get(context:Unit):Value = prop[contextFactory()]

        override val change:ReadOnlyProp.Change<Unit,Value>
            get() = ReadOnlyProp.Change(this,Unit,prop.change.newValue)

        override fun listen(context:Unit,onChanged:(ReadOnlyProp.Change<Unit,Value>)->Unit):Closeable
        {
            return prop.listen(contextFactory()) {onChanged(ReadOnlyProp.Change(this,Unit,it.newValue))}
        }

        override fun listen(onChanged:(ReadOnlyProp.Change<Unit,Value>)->Unit):Closeable
        {
            return prop.listen {onChanged(ReadOnlyProp.Change(this,Unit,it.newValue))}
        }
    }
}
