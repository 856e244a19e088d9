package com.github.aldano.touchpad.app.android.gesture

import com.github.aldano.touchpad.app.android.util.Xy
import com.github.aldano.touchpad.app.android.util.XyBounds

/**
 * creates a gesture from way points. a drag that would leave the screen ends at its last way point
 * within bounds, so it is released while still moving and keeps its release speed, where clamping
 * would stop it at the edge.
 */
class FlingRetainingGestureBuilder(
    firstWayPoint:GestureStrokeBuilder.WayPoint,
    val isInBounds:(Xy)->Boolean,
):IGestureBuilder
{
    // No way point out of bounds is added, so these bounds never clamp.
    private val builder = GestureStrokeBuilder(
        bounds = XyBounds(-Float.MAX_VALUE..Float.MAX_VALUE,-Float.MAX_VALUE..Float.MAX_VALUE),
    ).apply {
        add(firstWayPoint)
    }

    private var hasLeftBounds = false

    override fun addRelativeToLast(wayPoint:GestureStrokeBuilder.WayPoint)
    {
        addAbsolute(
            wayPoint.copy(
                position = builder.wayPoints.last().position+wayPoint.position,
            )
        )
    }

    override fun addAbsolute(wayPoint:GestureStrokeBuilder.WayPoint)
    {
        hasLeftBounds = hasLeftBounds || !isInBounds(wayPoint.position)
        if (!hasLeftBounds)
        {
            builder.add(wayPoint)
        }
    }

    override fun build():List<IGestureBuilder.StrokeSegment>
    {
        return builder.build()
    }
}
