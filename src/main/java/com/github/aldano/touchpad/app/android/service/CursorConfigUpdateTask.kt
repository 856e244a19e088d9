/*
 * Copies one config snapshot onto the cursor: the same size, image and colour tint go to the solo
 * view and both pinch views, then the move and drag paints are replaced. It runs on the UI thread
 * because it edits views.
 */
package com.github.aldano.touchpad.app.android.service

import android.graphics.PorterDuff

internal class CursorConfigUpdateTask(
    val listener:CursorConfigUpdateListener,
    val value:Cursor.Config
):()->Unit {
    override fun invoke() {
        val cursor = listener.cursor
        cursor.soloCursorLayoutInWindow.size = value.cursorSize.value
        cursor.soloCursorLayoutInWindow.setImage(value.cursorDrawableResId.value)
        // MULTIPLY blends the colour with the image pixels, so with white the image keeps its own
        // colours.
        cursor.soloCursorLayoutInWindow.setCursorImageColorTint(value.cursorColor,PorterDuff.Mode.MULTIPLY)
        cursor.pinchCursorLayoutInWindow1.size = value.cursorSize.value
        cursor.pinchCursorLayoutInWindow1.setImage(value.cursorDrawableResId.value)
        cursor.pinchCursorLayoutInWindow1.setCursorImageColorTint(value.cursorColor,PorterDuff.Mode.MULTIPLY)
        cursor.pinchCursorLayoutInWindow2.size = value.cursorSize.value
        cursor.pinchCursorLayoutInWindow2.setImage(value.cursorDrawableResId.value)
        cursor.pinchCursorLayoutInWindow2.setCursorImageColorTint(value.cursorColor,PorterDuff.Mode.MULTIPLY)
        // These paints are replaced by reference; drawing that reads them later picks up the new
        // config.
        cursor.movePaint = value.movePaint.paint
        cursor.dragPaint = value.dragPaint.paint
    }
}
