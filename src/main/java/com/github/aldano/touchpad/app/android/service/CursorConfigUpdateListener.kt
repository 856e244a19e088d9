/*
 * Reacts to a cursor config change by ignoring the change payload, reading the current config, and
 * posting an update task onto the active session's UI thread.
 */
package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.value

internal class CursorConfigUpdateListener(
    val cursor:Cursor
):(ReadOnlyProp.Change<Unit,Cursor.Config>)->Unit {
    override fun invoke(change:ReadOnlyProp.Change<Unit,Cursor.Config>) {
        val value = cursor.config.value
        cursor.activeSession
            .postOnUiThread(CursorConfigUpdateTask(this,value))
    }
}
