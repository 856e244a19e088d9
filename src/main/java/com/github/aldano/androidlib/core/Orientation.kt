package com.github.aldano.androidlib.core

import android.graphics.Point
import android.view.Display
import android.view.Surface

enum class HvOrientation
{
    HORIZONTAL,
    VERTICAL,
}

enum class Orientation(val hvOrientation:HvOrientation)
{
    REGULAR_PORTRAIT(HvOrientation.VERTICAL),
    REVERSE_PORTRAIT(HvOrientation.VERTICAL),
    REGULAR_LANDSCAPE(HvOrientation.HORIZONTAL),
    REVERSE_LANDSCAPE(HvOrientation.HORIZONTAL),
}

/**
 * size of the whole screen in pixels, system bars included.
 */
data class RealScreenSize(val w:Int,val h:Int)

/**
 * Rotations 0 and 90 are the regular ones, 180 and 270 the reverse ones, on devices whose natural
 * orientation is portrait as well as on those where it is landscape.
 */
val Display.screenOrientation:Orientation
    get()
    {
        val size = Point().also {getRealSize(it)}
        val isLandscape = size.x > size.y
        val isRegular = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90
        return when
        {
            isLandscape && isRegular -> Orientation.REGULAR_LANDSCAPE
            isLandscape -> Orientation.REVERSE_LANDSCAPE
            isRegular -> Orientation.REGULAR_PORTRAIT
            else -> Orientation.REVERSE_PORTRAIT
        }
    }

/**
 * the real screen size as it is when the screen has [hvOrientation].
 */
fun Display.realScreenDimensionsForOrientation(hvOrientation:HvOrientation):RealScreenSize
{
    val size = Point().also {getRealSize(it)}
    val long = maxOf(size.x,size.y)
    val short = minOf(size.x,size.y)
    return when (hvOrientation)
    {
        HvOrientation.HORIZONTAL -> RealScreenSize(long,short)
        HvOrientation.VERTICAL -> RealScreenSize(short,long)
    }
}
