/*
 * Runs after touch-down and only while the maximized session is active: it refreshes the view and
 * then releases the touch guards.
 */
package com.github.aldano.touchpad.app.android.service

internal class MaximizedPostTouchDownAction(
    private val maximized:Trackpad.Maximized)
    :()->Unit
{
    override fun invoke()
    {
        with(maximized)
        {
            activeSession.doIfActive()
            {
                updateView()
                // Closes whatever the pre-touch-down action stored here, which deactivates the
                // guards it activated.
                touchGuardListeners.close()
            }
        }
    }
}
