// Stand-in for Google Mobile Ads' RewardItem (com.google.android.gms:play-services-ads), which no registry here serves.
package com.google.android.gms.ads.reward;

public interface RewardItem
{
    int getAmount();
}
