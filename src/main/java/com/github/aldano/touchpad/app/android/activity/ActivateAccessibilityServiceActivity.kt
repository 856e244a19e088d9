/*
 * Shows a screen asking the user to enable the app's accessibility service and offers a button
 * that opens the system accessibility settings. The nested Created object builds the screen and
 * listens to AppService.isBound, and the activity keeps it in a RaiiProp that onCreate fills and
 * onDestroy empties. Once the service reports bound, the listener closes this screen and starts
 * MainActivity. onResume also finishes the screen if the service is already bound by the time the
 * user returns.
 */
package com.github.aldano.touchpad.app.android.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

import com.github.aldano.androidlib.core.activity.ActivityIntent
import com.github.aldano.androidlib.core.activity.ContextCompanionWithStart
import com.github.aldano.androidlib.core.layoutInflater
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.service.AppService

import java.io.Closeable
import java.io.Serializable

import kotlinx.android.extensions.LayoutContainer

class ActivateAccessibilityServiceActivity():AppCompatActivity()
{
    /**
     * The companion builds this activity's intents through ActivityIntent.FACTORY, and
     * contextClass tells it which class to launch.
     */
    companion object:ContextCompanionWithStart<ActivateAccessibilityServiceActivity,Params>(ActivityIntent.FACTORY)
    {
        override val contextClass get() = ActivateAccessibilityServiceActivity::class.java
    }

    private class Layout(parent:ViewGroup):LayoutContainer
    {
        // The view is inflated with attachToRoot false, so it is attached only by setContentView
        // in Created's init.
        override val containerView:View =
            parent.context.layoutInflater.inflate(
                R.layout.activity__activate_accessibility_service,
                parent,
                false)
    }

    /**
     * Params has no fields and is Serializable so it can travel inside the launching Intent.
     */
    class Params:Serializable
    private class Created(val activity:ActivateAccessibilityServiceActivity,val params:Params):Closeable
    {
        val layout = Layout(activity.findViewById<View>(android.R.id.content) as ViewGroup)

        // once the service is bound, go back to the main activity and stop listening
        val reopenAppListener:Closeable = AppService.isBound.listen {
            // The listener runs on any change, so the current state is re-read and nothing happens
            // on unbinding.
            if (AppService.isBound.get(it.context))
            {
                activity.finish()
                MainActivity.start(activity,0)
                reopenAppListener.close()
            }
        }

        init
        {
            activity.setContentView(layout.containerView)
            layout.containerView.findViewById<TextView>(R.id.text_view__prompt).run {
                // The string resource holds HTML markup, so it is parsed here for its tags to
                // render.
                text = HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            layout.containerView.findViewById<Button>(R.id.button__open_accessibility_settings).run {
                text = HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            layout.containerView.findViewById<Button>(R.id.button__open_accessibility_settings).setOnClickListener {
                try
                {
                    activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                }
                catch (ex:ActivityNotFoundException)
                {
                    Toast.makeText(
                        activity,
                        R.string.activity__activate_accessibility_service__failed_to_open_settings,
                        Toast.LENGTH_LONG)
                        .show()
                }
            }
        }

        override fun close()
        {
            // Detaches the listener so it no longer acts on this activity after destruction.
            reopenAppListener.close()
        }
    }

    private val created = RaiiProp<Created>(Opt.none())

    override fun onCreate(savedInstanceState:Bundle?)
    {
        super.onCreate(savedInstanceState)
        // onCreate rebuilds Params from the starting intent.
        created.value = {Opt.Some(Created(this,fromIntent(intent)))}
    }

    override fun onDestroy()
    {
        created.value = {Opt.None<Created>()}
        super.onDestroy()
    }

    override fun onResume()
    {
        super.onResume()
        // This covers returning from settings after the service was enabled while the screen was
        // paused.
        if (AppService.isBound.get(this)) finish()
    }
}
