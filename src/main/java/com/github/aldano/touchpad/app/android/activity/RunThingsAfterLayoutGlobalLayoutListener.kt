/*
 * Runs once on the container's first global layout. It unregisters itself, marks the executor laid
 * out, then submits a no-op so every earlier command runs.
 */
package com.github.aldano.touchpad.app.android.activity

import android.view.ViewTreeObserver

class RunThingsAfterLayoutGlobalLayoutListener(
    private val executor: RunThingsAfterLayoutExecutor,
):ViewTreeObserver.OnGlobalLayoutListener
{
    override fun onGlobalLayout()
    {
        executor.created.layout.containerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        executor.hasBeenLaidOut = true

        executor.execute(ChecklistTutorialActivityGlobalLayoutRunnable)
    }
}
