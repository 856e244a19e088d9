/*
 * Supplies the drawable resource id ic_baseline_panorama_fish_eye_24px as a ResourceValue through
 * its value getter.
 */
package com.github.aldano.touchpad.app.android.util

import com.github.aldano.touchpad.app.android.R

class ic_baseline_panorama_fish_eye_24px:ResourceValue()
{
    override val value:Int get()
    {
        return R.drawable.ic_baseline_panorama_fish_eye_24px
    }
}
