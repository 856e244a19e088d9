/*
 * Shows a banner ad inside this frame only when the gesture balance is Finite and used up and no
 * video ad can be loaded; otherwise it hides the frame. On attach, one listener watches both
 * GestureBalancePersister and CanLoadVideoAdPersister and folds them into a local boolean prop,
 * and a second listener rebuilds the banner from that prop. The listener handles are queued and
 * closed on detach, so attach and detach must pair up.
 */
package com.github.aldano.touchpad.app.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.github.aldano.androidlib.core.layoutInflater
import com.github.aldano.lib.prop.DataProp
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.persist.CanLoadVideoAdPersister
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import java.io.Closeable
import java.util.concurrent.LinkedBlockingQueue

class TrackpadBannerAdView(context:Context,attrs:AttributeSet):FrameLayout(context,attrs)
{
    // list of [Closeable]s to close when this view detaches
    private val thingsToClose = LinkedBlockingQueue<Closeable>()

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()

        // create prop containing the is show ads model for ad's banner
        val isShowAdsProp = DataProp(false)
        // Listening to both persisters re-evaluates the condition when either the balance or the
        // video-ad flag changes.
        thingsToClose += listen(listOf(
            GestureBalancePersister,
            CanLoadVideoAdPersister
        ))
        {
            val showAds = when (val gestureBalance = GestureBalancePersister.get(context))
            {
                is GestureBalancePersister.Model.Infinite -> false
                is GestureBalancePersister.Model.Finite ->
                {
                    // For example, a Finite balance of 0 with the video-ad flag false gives true;
                    // a balance of 3, or the flag true, gives false.
                    gestureBalance.gestureBalance <= 0 && !CanLoadVideoAdPersister.get(context)
                }
            }
            // Writing only on a change keeps updates that leave the result the same from reaching
            // the rebuild listener through this write.
            if (showAds != isShowAdsProp.value)
            {
                isShowAdsProp.value = showAds
            }
        }

        // rebuild the ad's banner whenever the is show ads prop changes
        thingsToClose += listen(listOf(isShowAdsProp))
        {
            val showAds = isShowAdsProp.value
            // Clearing first and defaulting to GONE means false leaves the frame empty and taking
            // no space, while true swaps in a newly loaded banner.
            removeAllViews()
            visibility = View.GONE
            if (showAds)
            {
                visibility = View.VISIBLE
                addView(
                    (context
                        .layoutInflater
                        .inflate(R.layout.ad__small_banner__real,this,false) as AdView)
                        .let()
                        {
                            val adRequest = AdRequest.Builder().build()
                            it.loadAd(adRequest)
                            it
                        }
                )
            }
        }
    }

    override fun onDetachedFromWindow()
    {
        // poll yields null when the queue is empty, ending the sequence, so every handle is closed
        // exactly once.
        for (thingToClose in generateSequence {thingsToClose.poll()})
        {
            thingToClose.close()
        }
        super.onDetachedFromWindow()
    }
}
