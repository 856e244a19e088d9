package com.github.aldano.touchpad.app.android.activity

// no-op command; executing it flushes the runnables queued before layout
object ChecklistTutorialActivityGlobalLayoutRunnable:Runnable
{
    // Stays empty; only the act of executing it matters.
    override fun run()
    {
    }
}
