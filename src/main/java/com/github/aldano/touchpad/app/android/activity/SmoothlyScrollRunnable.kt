/*
 * Collapses the app bar and animates a nested scroll view's scrollY over one second so that a
 * given descendant lands at the top. The target is the sum of the top offsets of the child and
 * each ancestor below the scroll view.
 */
package com.github.aldano.touchpad.app.android.activity

import android.animation.ObjectAnimator
import android.view.View

import androidx.core.widget.NestedScrollView

import com.github.aldano.androidlib.core.descendants
import com.github.aldano.touchpad.app.android.R
import com.google.android.material.appbar.AppBarLayout

class SmoothlyScrollRunnable(
    private val created: ChecklistTutorialActivity.Created,
    private val scrollView: NestedScrollView,
    private val childView: View,
): Runnable
{
    override fun run()
    {
        // This throws IllegalArgumentException for a non-descendant, since the parent walk below
        // must end at the scroll view.
        require(scrollView.descendants.contains(childView))
        val scrollY = generateSequence(childView) {if (it.parent != scrollView) it.parent as View else null}
            .sumBy {it.top}

        // collapse appbar
        created.layout.containerView.findViewById<AppBarLayout>(R.id.appbar).setExpanded(false)

        // scroll to specified view
        ObjectAnimator.ofInt(scrollView, "scrollY", scrollY)
            .setDuration(1000)
            .start()
    }
}
