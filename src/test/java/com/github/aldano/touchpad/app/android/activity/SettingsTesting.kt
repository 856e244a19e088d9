package com.github.aldano.touchpad.app.android.activity

import android.content.Intent
import android.os.Looper
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.github.aldano.touchpad.app.android.R
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** opens SettingsActivity with [params] through its own start(), and finds its preferences by key */
abstract class SettingsTesting(private val params:SettingsActivity.Params)
{
    val app = RuntimeEnvironment.getApplication()!!
    var settings = open()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java,
        SettingsActivity.start(app,params,Intent.FLAG_ACTIVITY_NEW_TASK).let {shadowOf(app).nextStartedActivity}).setup().also {
        idle()
        // App asks AppService to update its bound state on each resume
        shadowOf(app).clearStartedServices()
    }

    /** closes the screen, runs [meanwhile] and opens it anew */
    fun reopen(meanwhile:()->Unit = {})
    {
        close()
        meanwhile()
        settings = open()
    }

    @After
    fun close()
    {
        settings.pause().stop().destroy()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    val fragment get() = settings.get().supportFragmentManager.findFragmentById(R.id.fragment_holder) as PreferenceFragmentCompat

    fun <P:Preference> pref(keyResId:Int):P = fragment.findPreference<P>(app.getString(keyResId))!!
}
