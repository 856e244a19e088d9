/*
 * A settings row that shows a ProgressBar from its own layout and copies min, max and progress
 * into it once the view is bound. Values set before binding are kept in the fields and applied on
 * bind. Blocks passed to applyToProgressbar wait in a queue and run in order against the bar as
 * soon as one is bound.
 */
package com.github.aldano.touchpad.app.android.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.github.aldano.touchpad.app.android.R
import java.util.concurrent.LinkedBlockingQueue

class ProgressBarPreference(context:Context,attrs:AttributeSet):Preference(context,attrs)
{
    init
    {
        layoutResource = R.layout.pref__progress
    }

    var min:Int = 0
        set(value)
        {
            field = value
            // The bar is updated only when one is bound; otherwise onBindViewHolder copies the
            // stored value later.
            progressBar?.min = value
        }
    var max:Int = 100
        set(value)
        {
            field = value
            progressBar?.max = value
        }
    var progress:Int = 0
        set(value)
        {
            field = value
            progressBar?.progress = value
        }
    var progressBar:ProgressBar? = null
        private set

    private val actionsToApply = LinkedBlockingQueue<(ProgressBar)->Unit>()

    override fun onBindViewHolder(holder:PreferenceViewHolder)
    {
        super.onBindViewHolder(holder)
        holder.findViewById(R.id.progress_bar).let { progressBar ->
            this.progressBar = progressBar as ProgressBar
            progressBar.min = min
            progressBar.max = max
            progressBar.progress = progress
            // Passing an empty block drains any actions queued before the view existed, so they
            // run against the bar that was just bound.
            applyToProgressbar {}
        }
    }

    fun applyToProgressbar(block:(ProgressBar)->Unit)
    {
        // The block is queued before the null check, so a call made while unbound is kept and runs
        // on the next bind instead of being lost.
        actionsToApply.put(block)
        progressBar?.let {progressBar ->
            sequence<(ProgressBar)->Unit> {
                while (true)
                {
                    // The lazy sequence ends at the first null poll, so each call runs every block
                    // queued so far, oldest first.
                    yield(actionsToApply.poll() ?: break)
                }
            }.forEach { it(progressBar) }
        }
    }
}
