/*
 * Holds a pair of float ranges for x and y, and rejects any range whose start lies past its end.
 */
package com.github.aldano.touchpad.app.android.util

import kotlin.ranges.ClosedFloatingPointRange

data class XyBounds(

    val xBounds: ClosedFloatingPointRange<Float>,
    val yBounds: ClosedFloatingPointRange<Float>,
) {
    init {
        require(xBounds.start <= xBounds.endInclusive)
        require(yBounds.start <= yBounds.endInclusive)
    }
}
