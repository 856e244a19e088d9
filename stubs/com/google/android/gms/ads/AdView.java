// Stand-in for Google Mobile Ads' banner AdView (com.google.android.gms:play-services-ads), which no registry here serves.
// There is no ad to give: the banner stays empty and takes no space.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
    public AdView(Context context,AttributeSet attrs)
    {
        super(context,attrs);
    }

    // no ad, no size
    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
    {
        setMeasuredDimension(0,0);
    }

    public void loadAd(AdRequest adRequest)
    {
        Log.i("AdView","loadAd: no ad to show");
    }
}
