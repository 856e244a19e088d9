/*
 * Each call returns a present Opt holding a new Hidden state created on the pinching's cursor.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.optional.Opt

private class PinchingHideCursor(
    pinching:Cursor.Pinching
):()->Opt<Cursor.CursorLogic> {

    val cursor = pinching.cursor

    override fun invoke():Opt<Cursor.CursorLogic> {
        return Opt.of(cursor.Hidden())
    }
}
