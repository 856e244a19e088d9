/*
 * An immutable 2D float vector with element-wise addition and subtraction and scaling by a float;
 * construction rejects NaN components, so any arithmetic that yields NaN throws.
 */
package com.github.aldano.touchpad.app.android.util

import java.io.Serializable

data class Xy(
    val x:Float,
    val y:Float,
):Serializable
{
    init
    {
        require(!x.isNaN())
        require(!y.isNaN())
    }

    // Squared length, computed once on first use; for example, (3,4) gives 25.
    val squaredDistance by lazy {
        x*x+y*y
    }

    operator fun plus(other:Xy):Xy
    {
        return Xy(
            x+other.x,
            y+other.y)
    }

    operator fun minus(other:Xy):Xy
    {
        return Xy(
            x-other.x,
            y-other.y)
    }

    operator fun times(other:Float):Xy
    {
        return Xy(
            x*other,
            y*other)
    }

}
