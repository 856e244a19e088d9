/*
 * Shows a screen offering three ways to earn gestures or unlock the app: rating it, buying the pro
 * version, or watching an ad. The activity keeps a Created object in a RaiiProp between onCreate
 * and onDestroy. Created inflates the layout, wires the three buttons and collects its listeners
 * and broadcast receiver in a queue that close() drains. The activity finishes itself once the
 * gesture balance becomes infinite or rises above the value it had when Created was built.
 */
package com.github.aldano.touchpad.app.android.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.cannotopenlinkdialog.CannotOpenLinkActivity
import com.github.aldano.androidlib.core.forceExhaustiveWhen
import com.github.aldano.androidlib.core.layoutInflater
import com.github.aldano.androidlib.core.getStringCompat
import com.github.aldano.androidlib.core.activity.ActivityIntent
import com.github.aldano.androidlib.core.activity.ContextCompanionWithStart
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.value
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.Links
import com.github.aldano.touchpad.app.android.awaitBroadcast
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister
import com.github.aldano.touchpad.app.android.persist.HasRatedAppViaDialogPersister
import com.github.aldano.touchpad.app.android.service.AppService
import com.github.aldano.touchpad.app.android.service.BillingClientFacade

import java.io.Closeable
import java.io.Serializable
import java.util.concurrent.LinkedBlockingQueue

import kotlin.random.Random

import kotlinx.android.extensions.LayoutContainer

class BegForMoneyActivity:AppCompatActivity()
{
    /**
     * Holds the state for the current creation; it is empty before onCreate and is set to empty
     * again in onDestroy.
     */
    private val created = RaiiProp<Created>(Opt.none())

    override fun onCreate(savedInstanceState:Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The new value is supplied through a lambda that builds Created, so the layout and
        // listeners are set up only after super.onCreate has run.
        created.value = {Opt.of(Created(this))}
    }

    override fun onDestroy()
    {
        // Cleared before super.onDestroy, so the Created instance is replaced while the activity
        // is still alive.
        created.value = {Opt.of()}
        super.onDestroy()
    }

    companion object:ContextCompanionWithStart<BegForMoneyActivity,Serializable>(ActivityIntent.FACTORY)
    {
        override val contextClass get() = BegForMoneyActivity::class.java
    }

    private class Layout(val parent:ViewGroup):LayoutContainer
    {
        // Inflated with attachToRoot false: the parent supplies only layout params, and Created
        // then installs the view with setContentView.
        override val containerView:View = parent.context.layoutInflater.inflate(R.layout.activity__beg_for_money,parent,false)
    }

    private class Created(
        val activity:BegForMoneyActivity
    ):Closeable
    {
        // The content frame is used only as the inflation parent; setContentView then replaces
        // whatever it held.
        private val layout = Layout(activity.findViewById<ViewGroup>(android.R.id.content)).also {
            activity.setContentView(it.containerView)
        }

        // Collects every registration that must be undone; close() empties it.
        private val thingsToClose = LinkedBlockingQueue<Closeable>()

        private val billingClient = BillingClientFacade.instance(activity)

        init
        {
            // enable rate app button only while the app has not been rated yet
            thingsToClose += listen(
                listOf(HasRatedAppViaDialogPersister)
            ) {
                // Runs again whenever the rated flag changes, so the button becomes disabled right
                // after a rating click.
                val button = layout.containerView.findViewById<Button>(R.id.button__rate_app)
                button.isEnabled = !HasRatedAppViaDialogPersister[activity]
            }

            // setup rate app button
            layout.containerView.findViewById<Button>(R.id.button__rate_app).setOnClickListener()
            {
                // Opens the store listing, and any error is logged. The flag and reward below are
                // applied even if the link could not be opened.
                CannotOpenLinkActivity.tryOpenLink(
                    this.activity,
                    Links.playStoreListing(this.activity),
                    title = layout.containerView.findViewById<Button>(R.id.button__rate_app).text!!.toString(),
                    onError = Crashlytics::logException
                )

                // set app rated flag
                HasRatedAppViaDialogPersister[activity] = true

                // give generous gift for rating
                when (val balance = GestureBalancePersister[activity])
                {
                    is GestureBalancePersister.Model.Infinite -> Unit
                    is GestureBalancePersister.Model.Finite ->
                    {
                        // For example, a balance of 200 becomes 1700. This increase also trips the
                        // finish listener below, because the new balance exceeds the remembered
                        // one.
                        GestureBalancePersister[activity] = GestureBalancePersister.Model.Finite(balance.gestureBalance+1500)
                    }
                }.forceExhaustiveWhen
            }

            // setup buy app button
            layout.containerView.findViewById<Button>(R.id.button__buy_app).setOnClickListener()
            {
                // Starts the purchase flow; a purchase is expected to turn the balance infinite,
                // which closes this screen.
                billingClient.buy(activity,BillingClientFacade.SKU__PRO_VERSION)
            }

            // display buy app button's pro version price
            billingClient.doWhenListingsLoaded()
            {
                // If no details exist for the SKU, the button keeps its default text.
                it.details(BillingClientFacade.SKU__PRO_VERSION)?.let()
                {
                    val button = layout.containerView.findViewById<Button>(R.id.button__buy_app)
                    button.text = activity.getStringCompat(R.string.activity__beg_for_money__buy_trackpad_pro_with_price,it.price)
                }
            }

            // hide view ad progress bar initially
            run {
                val bar = layout.containerView.findViewById<ProgressBar>(R.id.progress_bar__view_ad)
                bar.visibility = View.GONE
            }

            // show an ad, to be notified via a random broadcast action
            val broadcastAction = "com.github.aldano.touchpad.app.android.${Random.nextLong()}"
            // The random action string means only broadcasts meant for this instance's ad request
            // reach the receiver below.
            layout.containerView.findViewById<Button>(R.id.button__view_ad).setOnClickListener()
            {
                layout.containerView.findViewById<ProgressBar>(R.id.progress_bar__view_ad).visibility = View.VISIBLE
                // Disabled while the ad is loading so that repeated taps cannot start more than
                // one ad request.
                layout.containerView.findViewById<Button>(R.id.button__view_ad).isEnabled = false
                AppService.start(activity,AppService.Params.ShowAd(broadcastAction))
            }

            // upon receiving a broadcast from the ad being watched,
            // hide view ad progress bar.
            thingsToClose += activity.awaitBroadcast(broadcastAction) { _, _ ->
                layout.containerView.findViewById<ProgressBar>(R.id.progress_bar__view_ad).visibility = View.GONE
                // Re-enables the button whatever the ad's outcome was, so the user can try again.
                layout.containerView.findViewById<Button>(R.id.button__view_ad).isEnabled = true
            }

            // remember the current gesture balance
            val oldGestureBalance = when (val balance = GestureBalancePersister[activity])
            {
                is GestureBalancePersister.Model.Infinite -> 0
                is GestureBalancePersister.Model.Finite -> balance.gestureBalance
            }

            // finish when the gesture balance becomes infinite or increases
            thingsToClose += listen(
                listOf(GestureBalancePersister)
            ) {
                // An infinite balance at creation counts as 0, so any later finite balance above 0
                // also finishes the screen. For example, an old balance of 50 rewarded to 60
                // finishes it, while 50 staying at 50 does not.
                if (when (val balance = GestureBalancePersister[activity])
                    {
                        is GestureBalancePersister.Model.Infinite -> true
                        is GestureBalancePersister.Model.Finite -> balance.gestureBalance > oldGestureBalance
                    })
                {
                    activity.finish()
                }
            }
        }

        override fun close()
        {
            // poll returns null once the queue is empty, which ends the sequence; each
            // registration is closed once, in the order it was added.
            generateSequence {thingsToClose.poll()}.forEach(Closeable::close)
        }
    }
}
