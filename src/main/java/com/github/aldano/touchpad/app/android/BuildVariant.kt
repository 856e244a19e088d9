/*
 * maps the build's product flavor to one of two singleton variants, so other code can branch on a
 * sealed type.
 */
package com.github.aldano.touchpad.app.android

sealed class BuildVariant
{
    companion object
    {
        // chosen once, on first use; an unknown flavor throws here.
        val instance = when (BuildConfig.FLAVOR)
        {
            "withAds" -> WithAds
            "withoutAds" -> WithoutAds
            else -> throw IllegalArgumentException("unknown build variant (${BuildConfig.FLAVOR})")
        }
    }

    object WithAds:BuildVariant()
    object WithoutAds:BuildVariant()
}
