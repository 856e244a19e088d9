/*
 * Keeps an Xy position clamped into per-axis ranges and calls onPositionChanged whenever the
 * stored, clamped position actually changes, whether a new position or new bounds caused it.
 */
package com.github.aldano.touchpad.app.android.util

class BoundedXy(
    initialPosition:Xy = Xy(0f,0f),
    initialBounds:XyBounds = XyBounds(0f..0f,0f..0f),
    private val onPositionChanged:(position:Xy,bounds:XyBounds)->Unit = {_,_->},
)
{
    var positionBounds:XyBounds = initialBounds
        set(value)
        {
            field = value
            // Running the position setter again clamps the old position into the new bounds; with
            // x at 8, narrowing xBounds to 0..5 moves x to 5 and reports it.
            position = position
        }

    var position:Xy = initialPosition
        set(value)
        {
            val oldPosition = field
            field = Xy(
                value.x.coerceIn(positionBounds.xBounds),
                value.y.coerceIn(positionBounds.yBounds))
            if (oldPosition != field)
            {
                onPositionChanged(field,positionBounds)
            }
        }
}
