/*
 * Handles each start request of AppService by its Params subtype: it refreshes the bound flag,
 * toggles or starts enabling the trackpad, opens quick settings, or loads and shows a rewarded
 * video ad. The first three branches end by calling stopSelf with the request's startId. The ad
 * branch instead signals its end with a broadcast of params.broadcastAction when the ad closes or
 * fails to load. State is kept in persisters keyed by the service rather than in the handler, and
 * close does nothing.
 */
package com.github.aldano.touchpad.app.android.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.widget.Toast

import com.github.aldano.androidlib.core.DoLog
import com.github.aldano.androidlib.core.exhaustive
import com.github.aldano.androidlib.core.forceExhaustiveWhen
import com.github.aldano.androidlib.core.getStringCompat
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.activity.ActivateAccessibilityServiceActivity
import com.github.aldano.touchpad.app.android.persist.CanLoadVideoAdPersister
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister
import com.github.aldano.touchpad.app.android.persist.ServiceEnabledPersister
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener

import java.io.Closeable

class OnStartCommandHandler(
    private val appService:AppService
):Closeable,DoLog {

    fun onStartCommand(params:AppService.Params,startId:Int) {
        when (params)
        {
            is AppService.Params.UpdateIsBound ->
            {
                appService.updateIsBound()
                // stopSelf with this startId stops the service only if no newer start request has
                // arrived since.
                appService.stopSelf(startId)
            }
            is AppService.Params.ToggleTrackpad ->
            {
                // The bound flag is refreshed first so that the isBound check below sees the
                // current state.
                appService.updateIsBound()
                if (!AppService.isBound.get(appService))
                {
                    // When the service is not bound, the enabled flag is set to true up front and
                    // the activation activity is started. The new-task flag is needed because a
                    // service has no task of its own.
                    ServiceEnabledPersister.set(appService,true)
                    ActivateAccessibilityServiceActivity.start(
                        appService,
                        ActivateAccessibilityServiceActivity.Params(),
                        Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                else
                {
                    // When the service is already bound, this flips the stored enabled flag, so
                    // true becomes false and false becomes true.
                    ServiceEnabledPersister.set(appService,!ServiceEnabledPersister.get(appService))
                }
                appService.stopSelf(startId)
            }
            is AppService.Params.OpenQuickSettings ->
            {
                val success = appService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS)
                // performGlobalAction returns false when the action cannot run, and the user then
                // gets a long toast.
                if (!success)
                {
                    Toast.makeText(appService,R.string.app_service__failed_top_ope_quick_settings,Toast.LENGTH_LONG).show()
                }
                appService.stopSelf(startId)
            }
            is AppService.Params.ShowAd ->
            {
                val videoAd = MobileAds.getRewardedVideoAdInstance(appService)
                videoAd.loadAd(appService.getStringCompat(R.string.admob__ad_unit_id__video__real),AdRequest.Builder().build())

                // The listener is attached after loadAd has been called; the results come through
                // the callbacks below and not through a return value.
                videoAd.rewardedVideoAdListener = object:RewardedVideoAdListener {

                    override fun onRewarded(reward:RewardItem) {
                        // A finite balance grows by reward.amount, so 10 plus a reward of 5 stores
                        // 15. An infinite balance is left alone, yet the toast shows in both
                        // cases.
                        when (val model = GestureBalancePersister.get(appService))
                        {
                            is GestureBalancePersister.Model.Infinite -> Unit
                            is GestureBalancePersister.Model.Finite -> GestureBalancePersister.set(appService,model.copy(_gestureBalance = model.gestureBalance+reward.amount))
                        }.forceExhaustiveWhen
                        Toast.makeText(appService,R.string.admob__video_reward_given,Toast.LENGTH_LONG).show()
                    }

                    override fun onRewardedVideoStarted() {}

                    override fun onRewardedVideoAdLeftApplication() {}

                    override fun onRewardedVideoAdClosed() {
                        onRewardedVideoFinishCancelledOrError()
                    }

                    override fun onRewardedVideoCompleted() {}

                    override fun onRewardedVideoAdLoaded() {
                        // A successful load is recorded and the ad is shown at once.
                        CanLoadVideoAdPersister.set(appService,true)
                        videoAd.show()
                    }

                    override fun onRewardedVideoAdOpened() {}

                    override fun onRewardedVideoAdFailedToLoad(errorCode:Int) {
                        // A failed load clears the flag and tells the user. It still sends the
                        // same end broadcast that a close sends.
                        CanLoadVideoAdPersister.set(appService,false)
                        Toast.makeText(appService,R.string.admob__video_failed_to_load,Toast.LENGTH_LONG).show()

                        onRewardedVideoFinishCancelledOrError()
                    }

                    private fun onRewardedVideoFinishCancelledOrError() {
                        // This is the shared end path for a close and a failed load. No broadcast
                        // goes out on the reward itself.
                        val broadcast = Intent(params.broadcastAction)
                        appService.sendBroadcast(broadcast)
                    }
                }
            }
        }.exhaustive()
    }

    override fun close() {
    }
}
