/*
 * When invoked, it posts to the UI thread an update of the view for whichever trackpad state is
 * current when the post runs.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.androidlib.core.postOnUiThread
import com.github.aldano.lib.prop.value

internal class MinimizedUpdateAction(
    private val minimized:Trackpad.Minimized)
    :()->Unit
{
    override fun invoke()
    {
        with(minimized.trackpad)
        {
            postOnUiThread()
            {
                currentState.value().opt!!.updateView()
            }
        }
    }
}
