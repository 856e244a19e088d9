/*
 * Holds commands until the container view's first global layout, then runs them in arrival order.
 * Before that, execute only enqueues. The listener registered in init sets the flag and submits a
 * no-op, which drains the backlog.
 */
package com.github.aldano.touchpad.app.android.activity

import com.github.aldano.androidlib.core.postOnUiThread

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue

class RunThingsAfterLayoutExecutor(
    val created: ChecklistTutorialActivity.Created,
):Executor
{
    var hasBeenLaidOut = false
    val runnablesToRunAfterLayout = LinkedBlockingQueue<()->Unit>()

    init
    {
        created.layout.containerView.viewTreeObserver.addOnGlobalLayoutListener(
            RunThingsAfterLayoutGlobalLayoutListener(this))
    }

    override fun execute(command: Runnable)
    {
        runnablesToRunAfterLayout.add {command.run()}

        if (hasBeenLaidOut)
        {
            // Polls until the queue returns null, so each queued command is taken and run once.
            val toRun = generateSequence {runnablesToRunAfterLayout.poll()}.toList()
            postOnUiThread {
                toRun.forEach {it()}
            }
        }
    }
}
