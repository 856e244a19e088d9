/*
 * An Application subclass whose onCreate starts crash reporting, analytics and mobile ads when the
 * process starts. It then listens to BillingClientFacade's proVersionPurchased property, with a
 * handler that reads the stored gesture balance and writes it back through
 * GestureBalancePersister. It also registers activity lifecycle callbacks, and only the resume
 * hook does anything: it starts AppService with UpdateIsBound.
 */
package com.github.aldano.touchpad.app.android.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.DoLog
import com.github.aldano.androidlib.core.getStringCompat
import com.github.aldano.lib.prop.listen
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import io.fabric.sdk.android.Fabric

@Suppress("unused")
class App:Application()
{
    /**
     * The ad id comes from a string resource, so changing the ad unit means changing
     * R.string.admob__ad_id rather than this code.
     */
    override fun onCreate()
    {
        super.onCreate()

        // init fabric
        Fabric.with(this,Crashlytics())

        // access Firebase instance to initialize it
        FirebaseAnalytics.getInstance(this)

        // init mobile ads
        MobileAds.initialize(this,getStringCompat(R.string.admob__ad_id))

        // listen for pro upgrade when app is created
        listen(listOf(BillingClientFacade.instance(this).proVersionPurchased))
        {
            // re-set the gesture balance
            GestureBalancePersister.set(this,GestureBalancePersister.get(this))
        }

        // listen for activity lifecycle events
        registerActivityLifecycleCallbacks(
            ApplicationActivityLifecycleCallbacks(this))
    }

    /**
     * This holds the Application passed in as context rather than any activity, so AppService is
     * started from a context that lives as long as the process.
     */
    private class ApplicationActivityLifecycleCallbacks(val context:Context):
        Application.ActivityLifecycleCallbacks,
        DoLog
    {
        // This and the other empty overrides exist only because the interface declares them; they
        // have no effect.
        override fun onActivityPaused(activity:Activity?)
        {

        }

        override fun onActivityStarted(activity:Activity?)
        {

        }

        override fun onActivityDestroyed(activity:Activity?)
        {

        }

        override fun onActivitySaveInstanceState(activity:Activity?,outState:Bundle?)
        {

        }

        override fun onActivityStopped(activity:Activity?)
        {

        }

        override fun onActivityCreated(activity:Activity?,savedInstanceState:Bundle?)
        {

        }

        override fun onActivityResumed(activity:Activity?)
        {
            // This runs each time any activity comes to the foreground, so AppService gets an
            // UpdateIsBound request on every resume.
            AppService.start(context,AppService.Params.UpdateIsBound())
        }
    }
}
