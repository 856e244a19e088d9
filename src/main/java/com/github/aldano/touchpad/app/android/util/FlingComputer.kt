package com.github.aldano.touchpad.app.android.util

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class FlingComputer(
    val drag:Float,
    val callback:(Xy)->Unit,
)
{
    private val sessionTracker = SessionTracker()

    data class Velocity(
        val magnitude:Float,
        val direction:Float,
    )
    {
        val asXy by lazy {
            Xy(
                x = magnitude * cos(direction),
                y = magnitude * sin(direction),
            )
        }

        companion object
        {
            fun of(x:Float,y:Float):Velocity
            {
                return Velocity(
                    magnitude = sqrt(Xy(x,y).squaredDistance),
                    direction = atan2(y,x),
                )
            }
        }
    }

    fun endFling()
    {
        sessionTracker.startNewSession()
    }

    fun startFling(velocity:Velocity)
    {
        val flingSession = sessionTracker.startNewSession()
        doFling(velocity,flingSession)
    }

    private fun doFling(velocity:Velocity,flingSession:SessionTracker.Session)
    {
        // Each step runs only while this session is active, so endFling or a newer startFling
        // stops the pending chain.
        flingSession.postOnUiThread {

            // if the fling is still active (i.e. the session hasn't been interrupted),
            // then move the subject by one frame of the velocity
            callback(velocity.asXy)

            // continue the fling if the velocity is large enough
            if (velocity.magnitude > 0)
            {
                // Damping subtracts a fixed amount per frame, floored at zero: magnitude 10 with
                // damping 3 gives 7, 4, 1, 0.
                val adjustedVelocity = velocity.copy(
                    magnitude = (velocity.magnitude-drag).coerceAtLeast(0f),
                )
                doFling(adjustedVelocity,flingSession)
            }
        }
    }
}
