/*
 * Checks that each notification-shortcut choice, once stored and handed to AppJobService as
 * enqueued work, posts or cancels one notification with the right tap targets. A shadow of the job
 * scheduler records each enqueued work intent in a shared list. The test then sets up the job
 * service and calls its private onHandleWork on each recorded intent, doing the system's part. The
 * list is emptied after each replay and in tearDown. setUp clears JobIntentService's cached
 * enqueuers so that new work reaches this test's scheduler shadow.
 */
package com.github.aldano.touchpad.app.android.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import com.github.aldano.androidlib.core.activity.ContextIntent
import com.github.aldano.touchpad.app.android.activity.SettingsActivity
import com.github.aldano.touchpad.app.android.persist.NotificationShortcutPersister
import com.github.aldano.touchpad.app.android.persist.NotificationShortcutPersister.Value
import androidx.core.app.JobIntentService
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowJobScheduler

/** the system's part: keeps the work enqueued for a job, to hand it to the job's service */
@Implements(className="android.app.JobSchedulerImpl",isInAndroidSdk=false)
class ShadowWorkKeepingJobScheduler:ShadowJobScheduler.ShadowJobSchedulerImpl()
{
    /**
     * Lets the stock shadow schedule the job first, then keeps the work's intent so that choose
     * can replay it later.
     */
    @Implementation
    override fun enqueue(job:JobInfo,work:JobWorkItem) = super.enqueue(job,work).also {works += work.intent}

    companion object
    {
        // Static, so it outlives whichever shadow instance Robolectric creates; it is shared by
        // every test in the process.
        val works = mutableListOf<Intent>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows=[ShadowWorkKeepingJobScheduler::class])
class NotificationShortcutTest
{
    private val app = RuntimeEnvironment.getApplication()
    // The shadow of the app's NotificationManager, which choose reads after each replay.
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** JobIntentService keeps the job scheduler of an earlier test's app, whose shadow is not ours */
    @Before
    fun setUp() = (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply {isAccessible = true}.get(null) as MutableMap<*,*>).clear()

    @After
    fun tearDown() = ShadowWorkKeepingJobScheduler.works.clear()

    /** chooses [value] and lets the system run the work that asks for in AppJobService */
    private fun choose(value:Value):Notification?
    {
        // choose relies on this store leading to work for AppJobService; if nothing is enqueued,
        // no work is replayed and the result is whatever was already posted.
        NotificationShortcutPersister[app] = value
        val jobService = Robolectric.setupService(AppJobService::class.java)
        val onHandleWork = AppJobService::class.java.getDeclaredMethod("onHandleWork",Intent::class.java).apply {isAccessible = true}
        // Clearing after the replay keeps a later choose from running the same work twice.
        ShadowWorkKeepingJobScheduler.works.onEach {onHandleWork.invoke(jobService,it)}.clear()
        // A new choice must replace the shortcut, never add a second notification beside it.
        assertTrue(notifications.allNotifications.size <= 1)
        // Looks the notification up by id 0; null means nothing is posted under that id.
        return notifications.getNotification(0)
    }

    /** what [pendingIntent] starts and with which params */
    private fun target(pendingIntent:PendingIntent) = shadowOf(pendingIntent).savedIntent.let {
        // Pairs the started class name with the class of its params; the !! fails the test if the
        // intent has no component or no params.
        it.component!!.className to it.getSerializableExtra(ContextIntent.EXTRA_PARAMS)!!.javaClass
    }

    @Test
    fun eachChoicePostsOrCancelsTheShortcut()
    {
        val toggle = AppService::class.java.name to AppService.Params.ToggleTrackpad::class.java
        val settings = SettingsActivity::class.java.name to SettingsActivity.Params.AppSettings::class.java
        choose(Value.PRIMARY_ACTION_IS_TOGGLE_TRACKPAD_SERVICE)!!.run {
            // The toggle shortcut is ongoing, so it stays in the shade until another choice
            // replaces it.
            assertTrue(flags and Notification.FLAG_ONGOING_EVENT != 0)
            // single() also fails if the notification has more than one action.
            assertEquals(listOf(toggle,settings),listOf(target(contentIntent),target(actions.single().actionIntent)))
        }
        choose(Value.PRIMARY_ACTION_IS_OPEN_TRACKPAD_APP)!!.run {
            // Opening the app swaps the roles: the body opens settings and the action toggles the
            // trackpad.
            assertEquals(listOf(settings,toggle),listOf(target(contentIntent),target(actions.single().actionIntent)))
        }
        // The choices run in order in one test, so this one must cancel the notification the
        // previous choice posted.
        assertNull(choose(Value.NO_NOTIFICATION))
    }
}
