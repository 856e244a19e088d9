package com.github.aldano.touchpad.app.android.service

/**
 * Returns the next tracer id number; for example, 4 gives 5.
 */
private object TracerIdIncrement:(Int)->Int {
    override fun invoke(tracerId:Int):Int = tracerId+1
}
