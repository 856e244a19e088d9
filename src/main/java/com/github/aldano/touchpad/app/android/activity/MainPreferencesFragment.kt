/*
 * Builds the app's main settings screen from an XML resource and connects each entry to the
 * service, the persisted settings, billing and outside links. Preference lookups only work after
 * the XML is added, so onCreatePreferences builds a Created object that finds every entry,
 * attaches click and change handlers, and subscribes to property changes. Each subscription
 * returns a Closeable that Created keeps, and Created.close releases them in reverse order. Switch
 * and checkbox handlers reject the direct toggle and change the underlying state instead. The
 * matching listener then redraws the widget from that state.
 */
package com.github.aldano.touchpad.app.android.activity

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.app.ShareCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.github.aldano.androidlib.cannotopenlinkdialog.CannotOpenLinkActivity
import com.github.aldano.androidlib.core.getClipboardManager
import com.github.aldano.androidlib.core.getColorCompat
import com.github.aldano.androidlib.core.getStringCompat
import com.github.aldano.androidlib.core.postOnUiThread
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.Links
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.awaitBroadcast
import com.github.aldano.touchpad.app.android.emailTheDeveloper
import com.github.aldano.touchpad.app.android.logExceptionSilently
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister
import com.github.aldano.touchpad.app.android.persist.HideInLandscapeModePersister
import com.github.aldano.touchpad.app.android.persist.NotificationShortcutPersister
import com.github.aldano.touchpad.app.android.persist.ServiceEnabledPersister
import com.github.aldano.touchpad.app.android.preference.LoadingPreference
import com.github.aldano.touchpad.app.android.preference.ProgressBarPreference
import com.github.aldano.touchpad.app.android.service.AppService
import com.github.aldano.touchpad.app.android.service.BillingClientFacade
import java.io.Closeable
import kotlin.random.Random

class MainPreferencesFragment:PreferenceFragmentCompat()
{
    /**
     * Holds the Created object while the fragment is alive; it starts empty because preferences do
     * not exist until onCreatePreferences runs.
     */
    private val created = RaiiProp<Created>(Opt.none())

    override fun onCreatePreferences(savedInstanceState:Bundle?,rootKey:String?)
    {
        addPreferencesFromResource(R.xml.preferences__main)
        // The lambda form sets the value to a new Created. activity!! depends on the fragment
        // being attached, which holds while onCreatePreferences runs during fragment creation.
        created.value = {Opt.Some(Created(this,activity!!))}
    }

    override fun onDestroy()
    {
        // The Created object is replaced with None before the superclass runs its destroy steps;
        // Created is Closeable, and its close undoes every registration it made.
        created.value = {Opt.None()}
        super.onDestroy()
    }

    /**
     * [addPreferencesFromResource] needs to be called before we can get
     * references to preferences. This class contains all those references and
     * the listeners registered on them.
     */
    class Created(val fragment:MainPreferencesFragment,val context:Activity):Closeable
    {
        // Every listener or broadcast registration made in init is added here so close can release
        // all of them.
        private val thingsToClose = ArrayList<Closeable>()

        init
        {
            // get references to preferences
            val servicePref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__service_enabled__key)) as SwitchPreference
            // Each lookup fails fast: !! throws if a key is absent from the XML, and each `as`
            // cast throws if the entry is missing or of another type.
            val appearancePref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__appearance__key))!!
            val trackpadPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__trackpad__key))!!
            val hideInLandscapePref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__hide_in_landscape_mode__key)) as CheckBoxPreference
            val quickSettingsPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__quick_settings_shortcut__key))!!
            val notificationShortcutPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__notification_shortcut__key)) as ListPreference
            val watchAdPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__watch_ad__key)) as LoadingPreference
            val pointBalancePref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__point_balance__key)) as ProgressBarPreference
            val proVersionPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__pro_version__key))!!
            val feedbackPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__feedback__key))!!
            val faqPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__faq__key))!!
            val forumsPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.preference__forums__key))!!
            val discordPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__discord__key))!!
            val playStorePref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__play_store__key))!!
            val sharePref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__share__key))!!
            val moreAppsPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.preference__more_apps__key))!!
            val privacyPolicyPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__privacy_policy__key))!!
            val versionPref = fragment.findPreference<Preference>(context.getStringCompat(R.string.pref__version__key))!!

            // wire the listeners
            run {
                // Both sources feed one observer, and it recomputes from both every time. The
                // switch shows on only when the service is bound and enabled is persisted. The
                // widget update is posted to the UI thread whichever thread delivered the change.
                val observer = {change:ReadOnlyProp.Change<Context,Boolean> ->
                    val isChecked = AppService.isBound[change.context] && ServiceEnabledPersister[change.context]
                    postOnUiThread {
                        servicePref.isChecked = isChecked
                    }
                }
                thingsToClose.add(AppService.isBound.listen(context,observer))
                thingsToClose.add(ServiceEnabledPersister.listen(context,observer))
            }

            // Returning false rejects the user's toggle, so the switch only moves when the
            // observer above sees the service state change.
            servicePref.setOnPreferenceChangeListener { _, _ ->
                AppService.start(
                    context,
                    AppService.Params.ToggleTrackpad())
                false
            }
            // Opens the cursor settings screen; returning true marks the click as handled.
            appearancePref.setOnPreferenceClickListener {
                SettingsActivity.start(
                    context,
                    SettingsActivity.Params.CursorSettings())
                true
            }

            trackpadPref.setOnPreferenceClickListener {
                ConfigureTrackpadBindingsActivity.start(context,0)
                true
            }

            // The user's toggle is rejected and the persisted flag is flipped instead. The
            // listener below then sets the checkbox from the stored value.
            hideInLandscapePref.setOnPreferenceChangeListener { preference, _ ->
                val isChecked = HideInLandscapeModePersister[preference.context]
                HideInLandscapeModePersister[preference.context] = !isChecked
                false
            }
            thingsToClose.add(listOf(HideInLandscapeModePersister).listen {
                hideInLandscapePref.isChecked = HideInLandscapeModePersister[context]
            })

            quickSettingsPref.setOnPreferenceClickListener {
                AppService.start(
                    context,
                    AppService.Params.OpenQuickSettings())
                true
            }

            // Loads the stored setting into the list as its string form, because ListPreference
            // values are strings. The summary then shows the matching entry label.
            notificationShortcutPref.value = NotificationShortcutPersister[this.context].persistedValue.toString()
            notificationShortcutPref.summary = notificationShortcutPref.entry
            notificationShortcutPref.setOnPreferenceChangeListener { _, newValue ->
                newValue as String
                // newValue.toInt() throws on a non-number, and the !! throws if that number maps
                // to no Value.
                val model = NotificationShortcutPersister.Value.fromPersistedValue(newValue.toInt())!!
                NotificationShortcutPersister[context] = model
                // The entry is looked up from newValue, not read from the preference.
                // ListPreference stores the new value only after this listener returns true, so
                // its entry still holds the old choice here.
                notificationShortcutPref.summary = notificationShortcutPref.entries[notificationShortcutPref.findIndexOfValue(newValue)]
                true
            }

            // A random suffix gives each Created its own broadcast action, so only this instance's
            // ad request answers the receiver below.
            val adCompletionBroadcastAction = "com.github.aldano.touchpad.app.android.${Random.nextLong()}"
            watchAdPref.setOnPreferenceClickListener {
                // The button is disabled and the spinner shown until the completion broadcast
                // arrives, which blocks repeated ad requests meanwhile.
                watchAdPref.isEnabled = false
                watchAdPref.applyToProgressbar {
                    it.visibility = View.VISIBLE
                }

                AppService.start(
                    context,
                    AppService.Params.ShowAd(adCompletionBroadcastAction))
                true
            }
            // When the service sends the ad-done broadcast, the spinner is hidden and the button
            // works again.
            thingsToClose.add(context.awaitBroadcast(adCompletionBroadcastAction) { _, _ ->
                watchAdPref.applyToProgressbar {
                    it.visibility = View.INVISIBLE
                }
                watchAdPref.isEnabled = true
            })
            // An infinite balance turns off ad watching. Any balance change also hides the
            // spinner.
            thingsToClose.add(listOf(GestureBalancePersister).listen {
                val gestureBalanceModel = GestureBalancePersister[context]
                watchAdPref.isEnabled = when (gestureBalanceModel)
                {
                    is GestureBalancePersister.Model.Infinite -> false
                    is GestureBalancePersister.Model.Finite -> true
                }
                watchAdPref.applyToProgressbar {
                    it.visibility = View.INVISIBLE
                }
            })

            pointBalancePref.min = 0
            // MAX_GESTURE_BALANCE is the top of the bar. An infinite balance is drawn as a full bar
            // in the pro colour instead of a number.
            pointBalancePref.max = GestureBalancePersister.MAX_GESTURE_BALANCE
            // Redraws the bar and summary on each balance change. For example, Finite with a
            // balance of 250 sets progress to 250 and puts "250" into the summary template.
            // Infinite fills the bar, tints it and uses the infinite text.
            thingsToClose.add(listOf(GestureBalancePersister).listen {
                val gestureBalanceModel = GestureBalancePersister[context]
                val pointsString = when (gestureBalanceModel)
                {
                    is GestureBalancePersister.Model.Infinite ->
                    {
                        pointBalancePref.progress = GestureBalancePersister.MAX_GESTURE_BALANCE
                        pointBalancePref.applyToProgressbar {
                            it.progressTintList = ColorStateList.valueOf(context.getColorCompat(R.color.pro_version_balance_bar))
                        }
                        context.getStringCompat(R.string.pref__point_balance__summary__infinite)
                    }
                    is GestureBalancePersister.Model.Finite ->
                    {
                        pointBalancePref.progress = gestureBalanceModel.gestureBalance
                        "${gestureBalanceModel.gestureBalance}"
                    }
                }
                pointBalancePref.summary = context.getStringCompat(R.string.pref__point_balance__summary,pointsString)
            })

            val billingClient = BillingClientFacade.instance(context)
            // Returning true consumes the click, so tapping the balance entry does nothing.
            pointBalancePref.setOnPreferenceClickListener {true}
            proVersionPref.setOnPreferenceClickListener {
                billingClient.buy(context,BillingClientFacade.SKU__PRO_VERSION)
                true
            }
            // Buying is disabled once the balance is infinite.
            thingsToClose.add(listOf(GestureBalancePersister).listen {
                proVersionPref.isEnabled = when(GestureBalancePersister[context])
                {
                    is GestureBalancePersister.Model.Infinite -> false
                    is GestureBalancePersister.Model.Finite -> true
                }
            })
            // Adds the price to the title once store listings have loaded. If no details exist for
            // the SKU, the title stays as defined in the XML.
            billingClient.doWhenListingsLoaded {
                it.details(BillingClientFacade.SKU__PRO_VERSION)?.let { skuDetails ->
                    proVersionPref.title = context.getStringCompat(R.string.pref__pro_version__title_with_price,skuDetails.price)
                }
            }

            playStorePref.setOnPreferenceClickListener {
                // it.title!! requires a title in the XML. tryOpenLink gets that title, and any
                // exception it reports is logged, not thrown.
                CannotOpenLinkActivity.tryOpenLink(context,Links.playStoreListing(context),title = it.title!!.toString(),onError = ::logExceptionSilently)
                true
            }
            sharePref.setOnPreferenceClickListener {
                // Shares the store listing link as plain text through the system chooser, started
                // from the fragment's host activity.
                ShareCompat.IntentBuilder
                    .from(fragment.activity)
                    .setType("text/plain")
                    .setSubject(context.getStringCompat(R.string.app__title))
                    .setText(Links.playStoreListing(context))
                    .startChooser()
                true
            }
            feedbackPref.setOnPreferenceClickListener {
                context.emailTheDeveloper(R.string.pref__feedback__email__body_text)
                true
            }
            faqPref.setOnPreferenceClickListener {
                CannotOpenLinkActivity.tryOpenLink(context,Links.faq(context),title = it.title!!.toString(),onError = ::logExceptionSilently)
                true
            }
            privacyPolicyPref.setOnPreferenceClickListener {
                CannotOpenLinkActivity.tryOpenLink(context,Links.privacyPolicy(context),title = it.title!!.toString(),onError = ::logExceptionSilently)
                true
            }
            forumsPref.setOnPreferenceClickListener {
                CannotOpenLinkActivity.tryOpenLink(context,Links.reddit(context),title = it.title!!.toString(),onError = ::logExceptionSilently)
                true
            }
            discordPref.setOnPreferenceClickListener {
                CannotOpenLinkActivity.tryOpenLink(context,Links.discord(context),title = it.title!!.toString(),onError = ::logExceptionSilently)
                true
            }
            moreAppsPref.setOnPreferenceClickListener {
                CannotOpenLinkActivity.tryOpenLink(context,Links.moreApps(context),title = it.title!!.toString(),onError = ::logExceptionSilently)
                true
            }
            // The summary is a fixed build string. The click handler copies exactly this text.
            versionPref.summary = "3.2.2-release (97ee57a)"
            versionPref.setOnPreferenceClickListener {
                with(context.getClipboardManager())
                {
                    setPrimaryClip(
                        ClipData.newPlainText(
                            context.getStringCompat(R.string.pref__version__clipboard_label),
                            versionPref.summary.toString()))
                    Toast.makeText(
                        context,
                        context.getStringCompat(R.string.pref__version__copied_to_clipboard,versionPref.summary.toString()),
                        Toast.LENGTH_LONG).show()
                    // true is the value of the with block, which makes it the click listener's
                    // return value.
                    true
                }
            }

            // prompt the user when the gesture balance is running low
            val gestureBalanceModel = GestureBalancePersister[context]
            // Only a finite balance can trigger the prompt, and the limit is inclusive. A balance
            // of 100 opens it, while 101 does not.
            val needsMoney = when (gestureBalanceModel)
            {
                is GestureBalancePersister.Model.Infinite -> false
                is GestureBalancePersister.Model.Finite -> gestureBalanceModel.gestureBalance <= 100
            }
            if (needsMoney)
            {
                // This runs inside init, so the prompt can open each time a Created is built, that
                // is on every onCreatePreferences.
                BegForMoneyActivity.start(context,0)
            }
        }

        override fun close()
        {
            // Closing in reverse order releases the most recent registration first.
            thingsToClose.asReversed().forEach {
                it.close()
            }
        }
    }
}
