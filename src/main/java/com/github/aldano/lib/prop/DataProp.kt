package com.github.aldano.lib.prop

/**
 * A prop that holds its value in memory.
 */
class DataProp<Value>(value:Value):Prop<Unit,Value>()
{
    private var current = value

    override fun doGet(context:Unit):Value = current

    override fun doSet(context:Unit,value:Value)
    {
        current = value
    }
}
