package com.github.aldano.androidlib.core.activity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import java.io.Serializable

/**
 * An intent to start [contextClass] with [params], built for the context that starts it.
 */
abstract class ContextIntent(val contextClass:Class<out Context>,val params:Serializable)
{
    fun toIntent(context:Context):Intent = Intent(context,contextClass).putExtra(EXTRA_PARAMS,params)

    abstract fun start(context:Context,flags:Int)

    abstract fun toPendingIntent(context:Context,requestCode:Int,flags:Int):PendingIntent

    companion object
    {
        // Prefixed with the class name so the extra key cannot collide with other keys.
        internal val EXTRA_PARAMS = "${ContextIntent::class.qualifiedName}.params"
    }
}

class ActivityIntent(contextClass:Class<out Context>,params:Serializable):ContextIntent(contextClass,params)
{
    override fun start(context:Context,flags:Int) = context.startActivity(toIntent(context).addFlags(flags))

    // The intent's extras are fixed, so the pending intent is immutable.
    override fun toPendingIntent(context:Context,requestCode:Int,flags:Int):PendingIntent
        = PendingIntent.getActivity(context,requestCode,toIntent(context),flags or PendingIntent.FLAG_IMMUTABLE)

    companion object
    {
        val FACTORY = ::ActivityIntent
    }
}

class ServiceIntent(contextClass:Class<out Context>,params:Serializable):ContextIntent(contextClass,params)
{
    override fun start(context:Context,flags:Int)
    {
        context.startService(toIntent(context).addFlags(flags))
    }

    override fun toPendingIntent(context:Context,requestCode:Int,flags:Int):PendingIntent
        = PendingIntent.getService(context,requestCode,toIntent(context),flags or PendingIntent.FLAG_IMMUTABLE)

    companion object
    {
        val FACTORY = ::ServiceIntent
    }
}
