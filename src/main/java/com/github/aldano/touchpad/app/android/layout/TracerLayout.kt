/*
 * Inflates the tracer layout without attaching it to the given parent, which may be null, and
 * exposes the result as the container view.
 */
package com.github.aldano.touchpad.app.android.layout

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.github.aldano.androidlib.core.layoutInflater
import com.github.aldano.touchpad.app.android.R

import kotlinx.android.extensions.LayoutContainer

class TracerLayout(
    val context:Context,
    val parent:ViewGroup?)
    :LayoutContainer
{
    override val containerView:View = context.layoutInflater.inflate(R.layout.layout__tracer,parent,false)
}
