/*
 * Contract for building a gesture from timed way points, given as absolute positions or as offsets
 * from the previous point.
 */
package com.github.aldano.touchpad.app.android.gesture

import com.github.aldano.touchpad.app.android.util.Xy

interface IGestureBuilder
{
    data class StrokeSegment(
        val start:Xy,
        val end:Xy,
        val durationMillis:Long,
        val willContinue:Boolean,
    )
    {
        init
        {
            // A zero or negative duration fails with IllegalArgumentException.
            require(durationMillis > 0)
        }
    }

    fun addAbsolute(wayPoint:GestureStrokeBuilder.WayPoint)

    fun addRelativeToLast(wayPoint:GestureStrokeBuilder.WayPoint)

    fun build():List<StrokeSegment>
}
