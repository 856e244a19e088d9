/*
 * Inflates the cursor layout without attaching it to the parent and lets callers swap the cursor
 * ImageView's drawable or tint it, remembering the last drawable resource id so repeated calls
 * with the same id skip reloading.
 */
package com.github.aldano.touchpad.app.android.layout

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.github.aldano.androidlib.core.layoutInflater
import com.github.aldano.touchpad.app.android.R

import kotlinx.android.extensions.LayoutContainer

class CursorLayout(
    val context:Context,
    val parent:ViewGroup?)
    :LayoutContainer
{
    override val containerView:View = context.layoutInflater.inflate(R.layout.layout__cursor,parent,false)

    fun setCursorImage(value:Int)
    {
        // The first call, with no id stored yet, always loads the drawable; later calls load it
        // only when the id changes.
        if(cursorImageResId == null || cursorImageResId != value)
        {
            containerView.findViewById<ImageView>(R.id.cursor).setImageDrawable(
                containerView.findViewById<ImageView>(R.id.cursor).context.resources.getDrawable(
                    value,
                    this.context.theme))
        }
        cursorImageResId = value
    }

    private var cursorImageResId:Int? = null

    fun setCursorImageColorTint(color:Int,mode:PorterDuff.Mode)
    {
        containerView.findViewById<ImageView>(R.id.cursor).setColorFilter(color,mode)
    }
}
