package com.github.aldano.touchpad.app.android.service

import android.accessibilityservice.GestureDescription
import android.graphics.Path

import com.github.aldano.touchpad.app.android.gesture.IGestureBuilder
import com.github.aldano.touchpad.app.android.util.Xy

/**
 * Supplies the strokes of one finger of a recorded gesture to GestureDispatcher, a segment at a
 * time.
 */
class TrackpadGestureStrokeSupplier<Segments:Iterator<IGestureBuilder.StrokeSegment>>(
    private val segments:Segments)
{
    private var stroke:GestureDescription.StrokeDescription? = null

    /**
     * The start and the stroke of the next segment, or null when there is none. A segment continues
     * the stroke before it while that stroke will continue, else it touches down anew.
     */
    fun next():Pair<Xy,GestureDescription.StrokeDescription>?
    {
        if (!segments.hasNext())
        {
            return null
        }
        val segment = segments.next()
        val path = Path().apply {
            moveTo(segment.start.x,segment.start.y)
            lineTo(segment.end.x,segment.end.y)
        }
        val stroke = stroke?.takeIf {it.willContinue()}?.continueStroke(path,0,segment.durationMillis,segment.willContinue)
            ?: GestureDescription.StrokeDescription(path,0,segment.durationMillis,segment.willContinue)
        this.stroke = stroke
        return segment.start to stroke
    }
}
