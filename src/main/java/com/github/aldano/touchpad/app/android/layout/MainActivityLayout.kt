/*
 * Inflates the settings layout and, on construction, places the strategy's preference fragment
 * into its fragment holder through the strategy's fragment manager.
 */
package com.github.aldano.touchpad.app.android.layout

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceFragmentCompat

import com.github.aldano.androidlib.core.layoutInflater
import com.github.aldano.touchpad.app.android.R

import kotlinx.android.extensions.LayoutContainer

class MainActivityLayout(val parent:ViewGroup,val strategy:Strategy):LayoutContainer
{
    override val containerView:View = parent.context.layoutInflater.inflate(R.layout.activity__settings,parent,false)

    interface Strategy
    {
        val fragmentManager:FragmentManager
        val fragment:PreferenceFragmentCompat
    }

    init
    {
        // commit() schedules the replace rather than running it at once, so the holder view must
        // be in the fragment manager's host hierarchy by the time the transaction executes.
        strategy.fragmentManager.beginTransaction()
            .replace(R.id.fragment_holder,strategy.fragment)
            .commit()

        containerView.findViewById<FrameLayout>(R.id.fragment_holder).let {
            it.invalidate()
        }
    }
}
