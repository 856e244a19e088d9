/*
 * Factory that always returns none in place of a start-command handler.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.optional.Opt

internal object NoOnStartCommandHandler:()->Opt.None<OnStartCommandHandler>
{
    override fun invoke():Opt.None<OnStartCommandHandler>
    {
        return Opt.none()
    }
}
