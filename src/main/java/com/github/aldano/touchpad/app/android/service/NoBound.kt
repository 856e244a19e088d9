/*
 * Empty factory that always returns none for the bound state.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.optional.Opt

internal object NoBound:()->Opt.None<AppService.Bound>
{
    override fun invoke():Opt.None<AppService.Bound>
    {
        return Opt.none()
    }
}
