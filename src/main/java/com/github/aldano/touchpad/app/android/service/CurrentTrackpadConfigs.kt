/*
 * Builds a Trackpad.TrackpadConfig on demand from the persisted gesture bindings, sensitivities
 * and timeouts, each read through the given AppService.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureSensitivitiesPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureTimeoutsPersister

internal class CurrentTrackpadConfigs(val appService:AppService):()->Trackpad.TrackpadConfig
{
    override operator fun invoke():Trackpad.TrackpadConfig
    {
        // Nothing is cached here, so every call re-reads all three persisters and returns a new
        // config object.
        return Trackpad.TrackpadConfig(
            bindings = TrackpadGestureBindingsPersister.get(appService),
            sensitivities = TrackpadGestureSensitivitiesPersister.get(appService),
            timeouts = TrackpadGestureTimeoutsPersister.get(appService))
    }
}
