package com.github.aldano.touchpad.app.android.service

import com.github.aldano.androidlib.core.postOnUiThread
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.value

/**
 * lays out the current trackpad window anew when the trackpad configuration or the screen
 * changes; posted, so that it reads the state the trackpad is in once the change is done.
 */
internal class MaximizedTrackpadLayoutUpdater(private val trackpad:Trackpad):(ReadOnlyProp<*,*>?)->Unit
{
    override fun invoke(prop:ReadOnlyProp<*,*>?) = postOnUiThread {trackpad.currentState.value().opt?.updateView()}
}
