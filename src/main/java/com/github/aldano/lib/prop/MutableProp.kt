package com.github.aldano.lib.prop

interface MutableProp<Context,Value>:ReadOnlyProp<Context,Value>
{
    operator fun set(context:Context,value:Value)
}
