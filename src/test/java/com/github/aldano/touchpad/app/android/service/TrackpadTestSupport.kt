package com.github.aldano.touchpad.app.android.service

import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.GestureDescription.StrokeDescription
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.ShadowConnectedAccessibilityService
import com.github.aldano.touchpad.app.android.persist.ServiceEnabledPersister
import com.github.aldano.touchpad.app.android.persist.TutorialCompletedPersister
import com.github.aldano.touchpad.app.android.util.Xy
import com.github.aldano.touchpad.app.android.util.XyBounds
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowWindowManagerGlobal
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** the system's part: a SurfaceView's surface is made once it is attached */
@Implements(SurfaceView::class)
class ShadowCreatedSurfaceView:ShadowSurfaceView()
{
    private val surface = object:SurfaceHolder by fakeSurfaceHolder {override fun lockCanvas() = if (exists) Canvas() else null}

    @Implementation
    override fun getHolder():SurfaceHolder = surface

    @Implementation
    override fun onAttachedToWindow() = fakeSurfaceHolder.callbacks.forEach {it.surfaceCreated(surface)}

    companion object
    {
        /** false while the system has no surface to lend, as before it is made or after it is gone */
        var exists = true
    }
}

/** keeps the lines drawn, from any thread */
@Implements(Canvas::class)
class ShadowLineCanvas:ShadowLegacyCanvas()
{
    @Implementation
    override fun drawLine(startX:Float,startY:Float,stopX:Float,stopY:Float,paint:Paint)
    {
        lines += Xy(stopX,stopY) to paint.color
    }

    companion object
    {
        /** the end of each line drawn and its colour */
        val lines = CopyOnWriteArrayList<Pair<Xy,Int>>()
    }
}

/** AppService connected, trackpad enabled, tutorial done; the system's part and the user's finger */
class ConnectedService:Trackpad.CursorController.Listener
{
    val app = RuntimeEnvironment.getApplication()!!
    val service:AppService
    /** where the cursor is on the screen */
    var cursor = Xy(0f,0f)

    init
    {
        // windows lie where their gravity, x, y and size put them
        System.setProperty(SIZED,"true")
        TutorialCompletedPersister[app] = true
        ServiceEnabledPersister[app] = true
        Cursor.listeners += this
        service = Robolectric.setupService(AppService::class.java)
        ShadowConnectedAccessibilityService.serviceInfo = AccessibilityServiceInfo()
        ReflectionHelpers.callInstanceMethod<Unit>(service,"onServiceConnected")
        idle()
    }

    override fun onCentralCursorXyChanged(newXy:Xy,bounds:XyBounds)
    {
        cursor = newXy
    }

    val views:List<View> get() = (shadowOf(service.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
    val minimized get() = views.last {it.findViewById<View>(R.id.locked_trackpad) != null}
    val maximized get() = views.last {it.findViewById<View>(R.id.linear_layout__border) != null}
    val dispatched get() = shadowOf(service).gesturesDispatched!!

    fun idle(millis:Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** a tap on the minimized trackpad's icon; gives the maximized trackpad */
    fun maximize():View
    {
        tap(minimized.findViewById(R.id.unlocked_trackpad),Xy(minimized.lp.x+55f,minimized.lp.y+55f))
        idle(1000)
        return maximized
    }

    /** the system plays each gesture dispatched from [from] on to its end; gives their strokes */
    fun play(from:Int):List<StrokeDescription> = generateSequence(from) {it+1}.takeWhile {it < dispatched.size}.flatMap {i ->
        val d = dispatched[i].description()
        val strokes = (0 until d.strokeCount).map {d.getStroke(it)}
        dispatched[i].callback().onCompleted(d)
        idle()
        strokes
    }.toList()

    /** whether a line of [color] ending at [at] is drawn in time */
    fun traced(at:Xy,color:Int) = (1..100).any {idle(16);Thread.sleep(10);at to color in ShadowLineCanvas.lines}

    /** the screen turns as [qualifiers] say; the system lays every window out anew */
    fun rotate(qualifiers:String)
    {
        RuntimeEnvironment.setQualifiers(qualifiers)
        views.forEach {
            val window = ReflectionHelpers.getField<Any>(ReflectionHelpers.callInstanceMethod(it,"getViewRootImpl"),"mWindow")
            ReflectionHelpers.callStaticMethod<Unit>(ShadowWindowManagerGlobal::class.java,"notifyResize",ReflectionHelpers.ClassParameter(Class.forName("android.view.IWindow"),window))
        }
        idle()
    }

    private var downTime = 0L

    /** the finger at the screen position [at] */
    fun touch(view:View,action:Int,at:Xy)
    {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        view.dispatchTouchEvent(MotionEvent.obtain(downTime,now,action,at.x,at.y,0))
    }

    fun tap(view:View,at:Xy,hold:Long = 50) = drag(view,at,at,0,hold)

    /** a drag in [steps] moves 16 ms apart after [hold] ms; the finger lifts if [up] */
    fun drag(view:View,from:Xy,to:Xy,steps:Int = 4,hold:Long = 0,up:Boolean = true)
    {
        touch(view,MotionEvent.ACTION_DOWN,from)
        idle(hold)
        for (i in 1..steps)
        {
            idle(16)
            touch(view,MotionEvent.ACTION_MOVE,from+(to-from)*(i/steps.toFloat()))
        }
        if (up) touch(view,MotionEvent.ACTION_UP,to)
        idle()
    }

    fun close()
    {
        service.onUnbind(null)
        service.onDestroy()
        Cursor.listeners -= this
        ShadowConnectedAccessibilityService.serviceInfo = null
        idle()
        System.clearProperty(SIZED)
        ShadowLineCanvas.lines.clear()
        ShadowCreatedSurfaceView.exists = true
    }
}

val View.lp get() = layoutParams as WindowManager.LayoutParams

internal const val SIZED = "robolectric.windowManager.useRequestedSize"
