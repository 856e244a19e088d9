/*
 * Each call returns a present Opt holding a new Idle state on the pinching's cursor, built from
 * 0f, 0f and null.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.optional.Opt

private class PinchingDoCursorCommand(
    pinching:Cursor.Pinching
):()->Opt<Cursor.CursorLogic> {

    val cursor = pinching.cursor

    override fun invoke():Opt<Cursor.CursorLogic> {
        return Opt.of(cursor.Idle(0f,0f,null))
    }
}
