/*
 * Writes its boolean into a SharedPreferences editor under the _IsBound key and returns that
 * editor, so edits can be chained.
 */
package com.github.aldano.touchpad.app.android.service

import android.content.SharedPreferences

private class IsBoundSetter(val value:Boolean):(SharedPreferences.Editor)->SharedPreferences.Editor
{
    override fun invoke(editor:SharedPreferences.Editor):SharedPreferences.Editor
    {
        return editor.putBoolean(AppService.Companion._IsBound.sharedPrefKey,value)
    }
}
