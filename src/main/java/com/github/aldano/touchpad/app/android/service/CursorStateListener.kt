/*
 * Derives one border color from two sources: the cursor's current paint and the trackpad's
 * gesture-playback paint. Cursor callbacks write cursorColor, and trackpad playback callbacks set
 * or clear gestureColor. A listener on both recomputes borderColor whenever either one changes.
 */
package com.github.aldano.touchpad.app.android.service

import android.graphics.Color
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.DataProp
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.value

class CursorStateListener:Cursor.Listener,Trackpad.Listener
{
    // Starts with a value, so borderColor has a cursor color to fall back on before any cursor
    // callback arrives.
    private val cursorColor = DataProp(Opt.of(Color.TRANSPARENT))
    // Holds a value only between playback start and end.
    private val gestureColor = DataProp<Opt<Int>>(Opt.none())
    val borderColor = DataProp<Int>(Color.TRANSPARENT)

    init
    {
        // the gesture playback color takes precedence over the cursor color
        listOf(
            this.cursorColor,
            this.gestureColor).listen {
                val color = this.gestureColor.value.opt ?: this.cursorColor.value.opt
                // If neither source has a value, borderColor keeps its previous color instead of
                // being reset.
                if (color != null)
                {
                    this.borderColor.value = color
                }
            }
    }

    override fun onIdle(cursor:Cursor):Unit
    {
        this.cursorColor.value = Opt.of(cursor.config.value.movePaint.color)
    }

    override fun onMoving(cursor:Cursor):Unit
    {
        this.cursorColor.value = Opt.of(cursor.config.value.movePaint.color)
    }

    override fun onDragging(cursor:Cursor):Unit
    {
        // Pinching uses this same drag paint color.
        this.cursorColor.value = Opt.of(cursor.config.value.dragPaint.color)
    }

    override fun onPinching(cursor:Cursor):Unit
    {
        this.cursorColor.value = Opt.of(cursor.config.value.dragPaint.color)
    }

    // Leaves cursorColor unchanged, so the border keeps the last color it showed.
    override fun onHidden(cursor:Cursor):Unit
    {
    }

    override fun onGesturePlaybackStart(trackpad:Trackpad):Unit
    {
        this.gestureColor.value = Opt.of(trackpad.replayPaintConfig.value.paint.color)
    }

    override fun onGesturePlaybackEnd(trackpad:Trackpad):Unit
    {
        // Clearing this lets the listener fall back to the cursor color.
        this.gestureColor.value = Opt.none()
    }
}
