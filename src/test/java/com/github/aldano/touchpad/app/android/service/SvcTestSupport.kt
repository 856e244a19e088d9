package com.github.aldano.touchpad.app.android.service

import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.ShadowConnectedAccessibilityService
import com.github.aldano.touchpad.app.android.activity.ChecklistTutorialActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The system's part for [AppService]: connects it, hands it the commands the app started, closes what a test opened. */
object Svc
{
    val app get() = RuntimeEnvironment.getApplication()!!
    private val services = mutableListOf<AppService>()

    fun created():AppService
    {
        // windows lie where their gravity, x, y and size put them
        System.setProperty(SIZED,"true")
        return Robolectric.setupService(AppService::class.java).also {services += it}
    }

    fun connected(service:AppService = created()):AppService
    {
        ShadowConnectedAccessibilityService.serviceInfo = AccessibilityServiceInfo()
        AppService::class.java.getDeclaredMethod("onServiceConnected").apply {isAccessible = true}.invoke(service)
        idle()
        return service
    }

    /** the system drops its connection to [service] before it unbinds it */
    fun disconnect(service:AppService)
    {
        ShadowConnectedAccessibilityService.serviceInfo = null
        service.onUnbind(null)
        idle()
    }

    /** delivers the commands the app started to [service] */
    fun deliver(service:AppService)
    {
        generateSequence {shadowOf(app).nextStartedService}.forEach {service.onStartCommand(it,0,1)}
        idle()
    }

    fun command(service:AppService,params:AppService.Params) = AppService.start(app,params).also {deliver(service)}

    fun windows(service:AppService):List<View> = (shadowOf(service.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

    /** whether [service] has windows a user sees and can touch: the trackpad */
    fun trackpadShown(service:AppService) = idle().let {
        windows(service).any {it.visibility == View.VISIBLE && (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0}
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun closeAll()
    {
        services.forEach {disconnect(it); it.onDestroy()}
        services.clear()
        ChecklistTutorialActivity.resumedCount.value = 0
        idle()
        System.clearProperty(SIZED)
    }
}
