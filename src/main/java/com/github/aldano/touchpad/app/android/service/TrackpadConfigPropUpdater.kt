/*
 * Keeps a config prop current by rebuilding the whole trackpad config whenever it is invoked as a
 * change callback.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.prop.DataProp
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.value

internal class TrackpadConfigPropUpdater(
    private val trackpadConfigProp:DataProp<Trackpad.TrackpadConfig>,
    private val currentTrackpadConfigs:CurrentTrackpadConfigs):(ReadOnlyProp<*,*>?)->Unit
{
    // The changed prop is ignored and may be null. Every call re-reads all persisted settings.
    override fun invoke(prop:ReadOnlyProp<*,*>?):Unit
    {
        this.trackpadConfigProp.value = this.currentTrackpadConfigs()
    }
}
