/*
 * Factory that always returns none in place of a created service state.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.optional.Opt

internal object NoCreated:()->Opt.None<AppService.Created>
{
    override fun invoke():Opt.None<AppService.Created>
    {
        return Opt.none()
    }
}
