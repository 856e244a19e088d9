/*
 * shows a progress bar, and queues any action on that bar until the view is bound. Once the view
 * is bound, each call runs its action straight away.
 */
package com.github.aldano.touchpad.app.android.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.github.aldano.touchpad.app.android.R

import java.util.concurrent.LinkedBlockingQueue

/**
 * preference showing a progress bar; actions on the progress bar are queued
 * until its view is bound.
 */
class LoadingPreference(context:Context,attrs:AttributeSet):Preference(context,attrs)
{
    private var progressBar:ProgressBar? = null

    init
    {
        layoutResource = R.layout.pref__loading
    }

    private val actionsToApply = LinkedBlockingQueue<(ProgressBar)->Unit>()

    override fun onBindViewHolder(holder:PreferenceViewHolder)
    {
        super.onBindViewHolder(holder)
        // the cast throws if the layout lacks a ProgressBar with id progress_bar.
        progressBar = holder.findViewById(R.id.progress_bar) as ProgressBar
        // the empty action flushes everything queued before binding.
        applyToProgressbar {}
    }

    fun applyToProgressbar(block:(ProgressBar)->Unit)
    {
        // every action passes through the queue, so actions queued early run in insertion order.
        actionsToApply.put(block)
        progressBar?.also {progressBar ->
            generateSequence {actionsToApply.poll()}.forEach {
                it(progressBar)
            }
        }
    }
}
