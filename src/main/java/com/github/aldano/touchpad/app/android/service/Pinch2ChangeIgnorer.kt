/*
 * Supplies a point-and-bounds callback that does nothing, for places where such updates are
 * discarded.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.touchpad.app.android.util.Xy
import com.github.aldano.touchpad.app.android.util.XyBounds

private object Pinch2ChangeIgnorer:(Xy,XyBounds)->Unit {
    override fun invoke(xy:Xy,bounds:XyBounds) {}
}
