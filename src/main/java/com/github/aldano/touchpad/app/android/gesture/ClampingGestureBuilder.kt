/*
 * Keeps a gesture as a list of way points clamped to fixed bounds, starting from the first way
 * point. Relative way points are turned into absolute ones by adding them to the last stored
 * position.
 */
package com.github.aldano.touchpad.app.android.gesture

import com.github.aldano.touchpad.app.android.util.XyBounds

class ClampingGestureBuilder(
    bounds:XyBounds,
    firstWayPoint:GestureStrokeBuilder.WayPoint,
):IGestureBuilder
{
    private val builder = GestureStrokeBuilder(
        bounds = bounds,
    ).apply {
        add(firstWayPoint)
    }

    override fun addRelativeToLast(wayPoint:GestureStrokeBuilder.WayPoint)
    {
        // The base is the last already-clamped point, so movement past an edge is lost: with x
        // bounds 0..100, last x 100 plus 10 stays 100, and a later −10 lands on 90.
        builder.add(
            wayPoint.copy(
                position = builder.wayPoints.last().position + wayPoint.position,
            )
        )
    }

    override fun addAbsolute(wayPoint:GestureStrokeBuilder.WayPoint)
    {
        builder.add(wayPoint)
    }

    override fun build():List<IGestureBuilder.StrokeSegment>
    {
        return builder.build()
    }
}
