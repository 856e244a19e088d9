/*
 * Empty factory returning none, stored when the trackpad should not be enabled.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.optional.Opt

internal object NoBoundAndEnabled:()->Opt.None<AppService.BoundAndEnabled>
{
    override fun invoke():Opt.None<AppService.BoundAndEnabled>
    {
        return Opt.none()
    }
}
