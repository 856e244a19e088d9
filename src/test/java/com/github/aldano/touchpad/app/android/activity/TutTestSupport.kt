package com.github.aldano.touchpad.app.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.ShadowConnectedAccessibilityService
import com.github.aldano.touchpad.app.android.service.Cursor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** the system's part: starts the activities the app asks for; closes them and resets statics */
object Tut
{
    val app get() = RuntimeEnvironment.getApplication()!!
    private val controllers = mutableListOf<ActivityController<*>>()

    fun <A:Activity> start(intent:Intent):A
    {
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>,intent).setup()
        controllers += controller
        idle()
        return controller.get()
    }

    /** the launcher's tap on the app's icon; gives what MainActivity starts */
    fun launch():Intent
    {
        start<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return nextActivity()!!
    }

    /** the commands the app sent to its services since the last call, oldest first */
    fun startedServices():List<Intent> = generateSequence {shadowOf(app).nextStartedService}.toList()

    fun nextActivity():Intent? = shadowOf(app).nextStartedActivity

    fun nextActivityClass() = nextActivity()?.component?.className

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun closeAll()
    {
        controllers.forEach {it.close()}
        controllers.clear()
        Cursor.isShowing.value = false
        ChecklistTutorialActivity.resumedCount.value = 0
        ShadowConnectedAccessibilityService.serviceInfo = null
        idle()
    }
}
