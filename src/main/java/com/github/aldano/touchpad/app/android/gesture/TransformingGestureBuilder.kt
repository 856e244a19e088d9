/*
 * Stores each way point as an offset from the one before. When build runs, it shifts the gesture's
 * start point by the corrections needed to keep the path on the screen. It then replays the path
 * as absolute way points into a new builder made by delegateFactory and returns that builder's
 * segments. The offsets are stored without clamping; clamping happens only in build.
 */
package com.github.aldano.touchpad.app.android.gesture

import com.github.aldano.touchpad.app.android.util.XyBounds

/**
 * creates a gesture from way points. the way points are transformed when
 * they are out of bounds.
 */
class TransformingGestureBuilder(
    val screenBounds:XyBounds,
    val firstWayPoint:GestureStrokeBuilder.WayPoint,
    val delegateFactory:(GestureStrokeBuilder.WayPoint)->IGestureBuilder,
):IGestureBuilder
{
    private val relativeWayPoints = ArrayList<GestureStrokeBuilder.WayPoint>()

    // A running, unclamped sum of every offset from the first way point; addAbsolute subtracts it
    // to turn a position into an offset.
    private var latestAbsoluteWayPointPosition = firstWayPoint.position

    override fun addRelativeToLast(wayPoint:GestureStrokeBuilder.WayPoint)
    {
        relativeWayPoints.add(wayPoint)
        latestAbsoluteWayPointPosition += wayPoint.position
    }

    override fun addAbsolute(wayPoint:GestureStrokeBuilder.WayPoint)
    {
        addRelativeToLast(
            wayPoint = wayPoint.copy(
                position = wayPoint.position-latestAbsoluteWayPointPosition,
            )
        )
    }

    override fun build():List<IGestureBuilder.StrokeSegment>
    {
        // record info about how the position of the pointer is expected
        // to move
        var absoluteWayPointPosition = firstWayPoint.position
        var adjustedFirstWayPointPosition = firstWayPoint.position
        for (wayPoint in relativeWayPoints)
        {
            val newPos = (absoluteWayPointPosition+wayPoint.position)
            val adjustment = newPos.copy(
                x = newPos.x.coerceIn(screenBounds.xBounds),
                y = newPos.y.coerceIn(screenBounds.yBounds),
            )-newPos
            absoluteWayPointPosition = newPos+adjustment
            // Each correction is added onto the start point. Example: x bounds 0..100, start 50,
            // offset +70 gives 120, correction −20, so the start becomes 30; a following −10 from
            // the clamped 100 gives 90 and needs no correction.
            adjustedFirstWayPointPosition += adjustment
        }

        // compute absolute positions from relative positions
        val delegate = delegateFactory(firstWayPoint.copy(
            position = adjustedFirstWayPointPosition,
        ))
        val points = mutableListOf(
            firstWayPoint.copy(
                position = adjustedFirstWayPointPosition,
            )
        )
        // Offsets are summed onto the shifted start to rebuild absolute positions. In the example
        // the path becomes 30, 100, 90.
        for (point in relativeWayPoints)
        {
            points.add(point.copy(
                position = point.position+points.last().position,
            ))
        }

        for (point in points)
        {
            delegate.addAbsolute(point)
        }

        return delegate.build()
    }
}
