package com.github.aldano.touchpad.app.android.activity

import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceFragmentCompat

import com.github.aldano.androidlib.core.activity.ActivityIntent
import com.github.aldano.androidlib.core.activity.ContextCompanionWithStart
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.layout.MainActivityLayout

import java.io.Closeable
import java.io.Serializable

/**
 * Shows the app settings or the cursor settings, as the params say.
 */
class SettingsActivity:AppCompatActivity()
{
    private val created = RaiiProp<Created>(Opt.none())

    override fun onCreate(savedInstanceState:Bundle?)
    {
        super.onCreate(savedInstanceState)
        created.value = {Opt.of(Created(this,fromIntent(intent)))}
    }

    override fun onDestroy()
    {
        created.value = {Opt.none()}
        super.onDestroy()
    }

    sealed class Params:Serializable
    {
        class AppSettings:Params()
        class CursorSettings:Params()
    }

    companion object:ContextCompanionWithStart<SettingsActivity,Params>(ActivityIntent.FACTORY)
    {
        override val contextClass get() = SettingsActivity::class.java
    }

    private class Created(val activity:SettingsActivity,val params:Params):Closeable,MainActivityLayout.Strategy
    {
        override val fragmentManager:FragmentManager get() = activity.supportFragmentManager
        override val fragment:PreferenceFragmentCompat = when (params)
        {
            is Params.AppSettings -> MainPreferencesFragment()
            is Params.CursorSettings -> AppearancePreferencesFragment()
        }

        // the layout commits the fragment; the commit runs after setContentView below has placed
        // its holder
        val layout = MainActivityLayout(activity.findViewById(android.R.id.content),this)

        init
        {
            activity.setContentView(layout.containerView)
        }

        override fun close()
        {
        }
    }
}
