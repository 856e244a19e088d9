package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.value

internal class CursorConfigUpdateListener(
    cursor:Cursor
):(ReadOnlyProp.Change<Unit,Cursor.Config>)->Unit {
    val cursor = cursor

    /**
     * The change argument is ignored. The current config is reread and applied on the UI thread.
     */
    override fun invoke(it:ReadOnlyProp.Change<Unit,Cursor.Config>) {
        val value = cursor.config.value
        cursor.activeSession
            .postOnUiThread(CursorConfigUpdateTask(this,value))
    }
}
