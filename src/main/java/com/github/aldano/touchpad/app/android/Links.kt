/*
 * returns each external link as a string resource read through the given context, so the addresses
 * live in resources rather than in code.
 */
package com.github.aldano.touchpad.app.android

import android.content.Context
import com.github.aldano.androidlib.core.getStringCompat

object Links
{
    fun playStoreListing(context:Context):String
    {
        // the listing link is a format string that is filled in with the build's application id.
        return context.getStringCompat(R.string.link__play_store_listing, BuildConfig.APPLICATION_ID)
    }

    fun moreApps(context:Context):String
    {
        return context.getStringCompat(R.string.link__more_apps)
    }

    fun privacyPolicy(context:Context):String
    {
        return context.getStringCompat(R.string.link__privacy_policy)
    }

    fun faq(context:Context):String
    {
        return context.getStringCompat(R.string.link__faq)
    }

    fun reddit(context:Context):String
    {
        return context.getStringCompat(R.string.link__reddit)
    }

    fun discord(context:Context):String
    {
        return context.getStringCompat(R.string.link__discord)
    }

    fun youtube(context:Context):String
    {
        return context.getStringCompat(R.string.link__youtube)
    }
}
