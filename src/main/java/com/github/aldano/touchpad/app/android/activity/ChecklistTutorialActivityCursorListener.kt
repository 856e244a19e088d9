/*
 * Turns central cursor movement into progress on the tutorial's dismiss bar. On each cursor update
 * it reads the tutorial progress flags. Only after the user has learned to move, and before they
 * have learned to dismiss, does it map the cursor's y to a fraction of the y bounds. It keeps the
 * smallest fraction seen and sets the bar from how far the cursor has since moved toward the end
 * of the range.
 */
package com.github.aldano.touchpad.app.android.activity

import android.widget.ProgressBar

import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.persist.TutorialProgressPersister
import com.github.aldano.touchpad.app.android.service.Trackpad
import com.github.aldano.touchpad.app.android.util.Xy
import com.github.aldano.touchpad.app.android.util.XyBounds

import kotlin.math.min
import kotlin.math.roundToInt

// gate for updating the dismiss progress bar
private val centralCursorXyChangedCondition: ()->Boolean = {true}

class ChecklistTutorialActivityCursorListener(
    private val created: ChecklistTutorialActivity.Created,
) : Trackpad.CursorController.Listener
{
    // Smallest y fraction seen for the life of this listener; it starts at the end of the range
    // and is only ever lowered by min.
    private var minimumCompletedPercentage = 1f

    override fun onCentralCursorXyChanged(
        newXy: Xy,
        bounds: XyBounds,
    ) {
        if (centralCursorXyChangedCondition())
        {
            if (TutorialProgressPersister.get(created.layout.containerView.context).userLearnedToMove &&
                !TutorialProgressPersister.get(created.layout.containerView.context).userLearnedToDismiss)
            {
                // E.g. y bounds 100..500 and y 180 give (180-100)/(500-100) = 0.2.
                val percentage = (newXy.y-bounds.yBounds.start)/(bounds.yBounds.endInclusive-bounds.yBounds.start)
                minimumCompletedPercentage = min(percentage,minimumCompletedPercentage)
                val progressBar = created.layout.containerView.findViewById<ProgressBar>(R.id.progress_bar__dismissed_amount)
                // Progress runs from that point to the bottom, e.g. minimum 0.2 and current 0.6
                // give 0.4/0.8*100 = 50. Still at 1f, the cursor has only been at the bottom: full.
                progressBar.progress = if (minimumCompletedPercentage < 1f) ((percentage-minimumCompletedPercentage)/(1f-minimumCompletedPercentage)*100).roundToInt() else 100
            }
        }
    }
}
