package com.github.aldano.androidlib.cannotopenlinkdialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.github.aldano.androidlib.R
import com.github.aldano.androidlib.core.activity.ActivityIntent
import com.github.aldano.androidlib.core.activity.ContextCompanionWithStart

import java.io.Serializable

/**
 * Shown where no app can open a link: tells why, and shows the link so the user can copy it.
 */
class CannotOpenLinkActivity:AppCompatActivity()
{
    class Params(val title:String?,val message:String,val link:String):Serializable

    companion object:ContextCompanionWithStart<CannotOpenLinkActivity,Params>(ActivityIntent.FACTORY)
    {
        override val contextClass get() = CannotOpenLinkActivity::class.java

        /**
         * opens [link] in an app that can view it. Where there is none, [onError] gets the failure
         * and this activity shows [errorMessage] and the link, under [title].
         */
        fun tryOpenLink(
            context:Context,
            link:String,
            title:String? = null,
            onError:(Throwable)->Unit = {},
            errorMessage:(Context)->String = {it.getString(R.string.androidlib__cannot_open_link__message)})
        {
            try
            {
                context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(link)))
            }
            catch (e:ActivityNotFoundException)
            {
                onError(e)
                start(context,Params(title,errorMessage(context),link))
            }
        }
    }

    override fun onCreate(savedInstanceState:Bundle?)
    {
        super.onCreate(savedInstanceState)
        val params = fromIntent(intent)
        setContentView(R.layout.androidlib__activity__cannot_open_link)
        title = params.title ?: getString(R.string.androidlib__cannot_open_link__title)
        findViewById<TextView>(R.id.androidlib__cannot_open_link__message)!!.text = params.message
        findViewById<TextView>(R.id.androidlib__cannot_open_link__link)!!.text = params.link
    }
}
