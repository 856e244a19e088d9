// Stand-in for Google Mobile Ads' rewarded video ad (com.google.android.gms:play-services-ads), which no registry here serves.
// There is no ad to give: every load ends in the listener's onRewardedVideoAdFailedToLoad, posted on the main looper.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd
{
    // the error code the ads library reports when it has no ad to fill a request with
    private static final int ERROR_CODE_NO_FILL = 3;

    private RewardedVideoAdListener rewardedVideoAdListener;

    public RewardedVideoAdListener getRewardedVideoAdListener()
    {
        return rewardedVideoAdListener;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
    {
        rewardedVideoAdListener = listener;
    }

    public void loadAd(String adUnitId,AdRequest adRequest)
    {
        Log.i("RewardedVideoAd","loadAd "+adUnitId+": no ad to give");
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if(rewardedVideoAdListener != null)
            {
                rewardedVideoAdListener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show()
    {
        Log.i("RewardedVideoAd","show: no ad loaded");
    }
}
