package com.github.aldano.touchpad.app.android.service

/**
 * Wraps a plain Int into a Cursor.TracerId that holds the same value.
 */
private object TracerIdFactory:(Int)->Cursor.TracerId {
    override fun invoke(id:Int):Cursor.TracerId = Cursor.TracerId(id)
}
