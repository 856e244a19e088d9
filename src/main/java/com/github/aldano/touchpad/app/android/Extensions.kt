package com.github.aldano.touchpad.app.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import com.crashlytics.android.Crashlytics
import com.github.aldano.androidlib.core.getStringCompat
import java.io.Closeable

/**
 * The caller must close the result to unregister the receiver; otherwise it stays registered for
 * the life of the application.
 */
fun Context.awaitBroadcast(broadcastAction:String,block:(receiver:BroadcastReceiver,context:Context)->Unit):Closeable
{
    val receiver = object:BroadcastReceiver()
    {
        override fun onReceive(context:Context,intent:Intent)
        {
            // The filter already limits the action; the block gets the receiver so it can tell
            // which registration fired.
            if (intent.action == broadcastAction) block(this,context)
        }
    }
    // Captured once so that close unregisters from the same context the receiver was registered
    // on.
    val applicationContext = applicationContext
    applicationContext.registerReceiver(receiver, IntentFilter(broadcastAction))
    return object:Closeable
    {
        override fun close()
        {
            applicationContext.unregisterReceiver(receiver)
        }
    }
}

/**
 * sends an email to the developer. populates the subject and the top of the
 * email body with helpful app and device information
 */
fun Context.emailTheDeveloper(emailBodyTextResId:Int,moreSpecificSubject:String? = null)
{
    // calculate the email body's message
    val message = listOf(
        // app information
        "app version_name: ${BuildConfig.VERSION_NAME}",
        "app version_hash: ${BuildConfig.GIT_HASH}",
        "",

        // android information
        "android sdk_int: ${Build.VERSION.SDK_INT}",
        "",

        // device information
        "product: ${Build.PRODUCT}",
        "device: ${Build.DEVICE}",
        "board: ${Build.BOARD}",
        "manufacturer: ${Build.MANUFACTURER}",
        "brand: ${Build.BRAND}",
        "model: ${Build.MODEL}",
        "bootloader: ${Build.BOOTLOADER}"
    ).joinToString(separator="\n",prefix="\n\n",postfix="\n\n")

    // start chooser activity with an intent to email the developer
    val intent = Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto",getStringCompat(R.string.pref__feedback__email__email_address),null))
    // The ": detail" suffix is added only when a more specific subject is given; for example,
    // detail "crash" gives "<subject>: crash".
    intent.putExtra(Intent.EXTRA_SUBJECT,getStringCompat(R.string.pref__feedback__email__subject)+(moreSpecificSubject?.let{": $it"} ?: ""))
    intent.putExtra(Intent.EXTRA_TEXT,getStringCompat(emailBodyTextResId)+message)
    // A chooser is shown so the user picks the mail app, and only apps handling mailto are
    // offered.
    startActivity(Intent.createChooser(intent,getStringCompat(R.string.pref__feedback__email__chooser)))
}

/**
 * Any Throwable raised by Crashlytics is swallowed, so reporting never adds a second failure for
 * the caller.
 */
fun Throwable.logExceptionSilently()
{
    try
    {
        Crashlytics.logException(this)
    }
    catch (e:Throwable)
    {
        // failures of the crashlytics library itself are ignored
    }
}

@JvmName("logThrowableSilently")
fun logExceptionSilently(throwable:Throwable) = throwable.logExceptionSilently()
