/*
 * A background work queue that rebuilds the app's shortcut notification. Callers use start, which
 * puts a Params object into an intent extra and enqueues it under one fixed job id. onHandleWork
 * reads the extra back and dispatches on its subtype, and UpdateNotification is the only one
 * shown. An update creates the notification channel, then posts or cancels notification 0
 * according to the stored NotificationShortcutPersister choice. The two visible modes swap which
 * pending intent is the tap action and which is the extra button.
 */
package com.github.aldano.touchpad.app.android.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import com.github.aldano.androidlib.core.DoLog
import com.github.aldano.androidlib.core.forceExhaustiveWhen
import com.github.aldano.androidlib.core.getNotificationManager
import com.github.aldano.androidlib.core.getStringCompat
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.activity.SettingsActivity
import com.github.aldano.touchpad.app.android.persist.NotificationShortcutPersister
import java.io.Serializable

class AppJobService:JobIntentService(),DoLog
{
    // Params is Serializable so an instance can travel as an intent extra. A new subclass needs a
    // branch in onHandleWork, and using the when as an expression, as the trailing property access
    // does, makes the compiler demand one.
    sealed class Params:Serializable
    {
        class UpdateNotification:Params()
    }

    companion object
    {
        // JobIntentService expects every piece of work enqueued for the same service class to use
        // the same job id.
        private const val JOB_ID = 1
        // The class's qualified name is the prefix for the key, which keeps it apart from extras
        // put by other code.
        private val EXTRA_DATA_KEY = "${AppJobService::class.qualifiedName}.extraData"
        fun start(context:Context,params:Params)
        {
            JobIntentService.enqueueWork(context,AppJobService::class.java,JOB_ID,
                Intent().apply {
                    putExtra(EXTRA_DATA_KEY,params)
                })
        }
    }

    override fun onHandleWork(intent:Intent)
    {
        // This expects every intent to come from start. An intent without this extra would give
        // null, and the non-null cast would throw.
        when (val params = intent.getSerializableExtra(EXTRA_DATA_KEY) as Params)
        {
            is Params.UpdateNotification -> updateNotification(params)
        }.forceExhaustiveWhen
    }

    private fun updateNotification(params:Params.UpdateNotification)
    {
        // The request codes 0 and 1 keep the two pending intents separate. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching intent instead of making a new one.
        val settingsActivityPendingIntent = SettingsActivity
            .toIntent(SettingsActivity.Params.AppSettings())
            .toPendingIntent(this,0,PendingIntent.FLAG_UPDATE_CURRENT)
        val toggleTrackpadServicePendingIntent = AppService
            .toIntent(AppService.Params.ToggleTrackpad())
            .toPendingIntent(this,1,PendingIntent.FLAG_UPDATE_CURRENT)

        // This runs on every update. Creating a channel with an id that already exists only
        // updates its name and description and does not add a second channel.
        getNotificationManager(this)
            .createNotificationChannel(
                NotificationChannel(
                    getStringCompat(R.string.app_shortcut__notification_channel__id),
                    getStringCompat(R.string.app_shortcut__notification_channel__name),
                    NotificationManager.IMPORTANCE_MIN)
                    .apply {
                        description = getStringCompat(R.string.app_shortcut__notification_channel__summary)
                    }
            )
        // All branches use notification id 0, so each update replaces or removes what the last one
        // posted. For example, moving from toggle mode to NO_NOTIFICATION cancels id 0 and the
        // ongoing notification goes away.
        when (NotificationShortcutPersister.get(this))
        {
            NotificationShortcutPersister.Value.NO_NOTIFICATION ->
            {
                getNotificationManager(this).cancel(0)
            }
            // Tapping the notification toggles the trackpad service, and the extra button opens
            // settings. setOngoing stops the user from swiping it away.
            NotificationShortcutPersister.Value.PRIMARY_ACTION_IS_TOGGLE_TRACKPAD_SERVICE ->
            {
                getNotificationManager(this)
                    .notify(0,
                        NotificationCompat.Builder(
                            this,
                            getStringCompat(R.string.app_shortcut__notification_channel__id)
                        )
                            .setSmallIcon(R.drawable.ic_app_foreground)
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .setContentIntent(toggleTrackpadServicePendingIntent)
                            .setContentText(getStringCompat(R.string.app_shortcut__notification__toggle_service))
                            .setOngoing(true)
                            .addAction(
                                R.drawable.app_icon,
                                getStringCompat(R.string.app_shortcut__notification__action__open_app),
                                settingsActivityPendingIntent
                            )
                            .build())
            }
            // This branch is the same as the one above with the two intents swapped: a tap opens
            // settings and the button toggles the service.
            NotificationShortcutPersister.Value.PRIMARY_ACTION_IS_OPEN_TRACKPAD_APP ->
            {
                getNotificationManager(this)
                    .notify(0,
                        NotificationCompat.Builder(
                            this,
                            getStringCompat(R.string.app_shortcut__notification_channel__id)
                        )
                            .setSmallIcon(R.drawable.ic_app_foreground)
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .setContentIntent(settingsActivityPendingIntent)
                            .setContentText(getStringCompat(R.string.app_shortcut__notification__open_app))
                            .setOngoing(true)
                            .addAction(
                                R.drawable.app_icon,
                                getStringCompat(R.string.app_shortcut__notification__action__toggle_service),
                                toggleTrackpadServicePendingIntent
                            )
                            .build())
            }
        }.forceExhaustiveWhen
    }
}
