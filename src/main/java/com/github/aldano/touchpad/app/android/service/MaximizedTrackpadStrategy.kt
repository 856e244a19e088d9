/*
 * Supplies the border and prompt properties that MaximizedTrackpadLayout reads. Radii, thickness
 * and screen padding come from persisters bound to the app service. The border color is taken from
 * the shared CursorStateListener.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.prop.DataProp
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.withContext
import com.github.aldano.touchpad.app.android.layout.MaximizedTrackpadLayout
import com.github.aldano.touchpad.app.android.persist.TrackpadBorderScreenPaddingPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadBorderThicknessPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadCornerRadiiPersister

/**
 * properties are for use by [MaximizedTrackpadLayout].
 */
class MaximizedTrackpadStrategy(
    appService:AppService,
    private val cursorStateListener:CursorStateListener):MaximizedTrackpadLayout.Strategy
{
    // withContext binds each persister to appService, so the layout reads these as context-free
    // props.
    override val borderRadii = TrackpadCornerRadiiPersister.withContext {appService}
    override val borderThickness:ReadOnlyProp<Unit,Int> = TrackpadBorderThicknessPersister.withContext {appService}
    override val borderScreenPadding:ReadOnlyProp<Unit,Int> = TrackpadBorderScreenPaddingPersister.withContext {appService}
    // Uses a getter that returns the listener's own live prop, so playback and cursor color
    // changes reach the layout.
    override val borderColor get() = this.cursorStateListener.borderColor
    // Starts at Default. Being a DataProp, it can be reassigned to change the prompt.
    override val promptMessageText = DataProp<MaximizedTrackpadLayout.Strategy.PromptText>(MaximizedTrackpadLayout.Strategy.PromptText.Default)
}
