/*
 * Mirrors a bound service's screen configuration into the AppService's shared _screenConfiguration
 * prop.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.value
import java.io.Closeable

/**
 * copies [bound]'s [AppService.Bound.screenConfiguration] into its service's
 * [AppService._screenConfiguration] whenever it changes.
 */
internal class ScreenConfigurationUpdater(val bound:AppService.Bound):()->Closeable
{
    // The Closeable returned by listen belongs to the caller. The value is wrapped in Opt.of on
    // each change.
    override operator fun invoke():Closeable
    {
        return listOf(bound.screenConfiguration).listen {
                bound.appService._screenConfiguration.value =
                    Opt.of(bound.screenConfiguration.value)
            }
    }
}
