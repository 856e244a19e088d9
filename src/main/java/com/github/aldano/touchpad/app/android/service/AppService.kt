/*
 * Runs the app as an accessibility service and keeps its subsystems in nested lifetimes. An intent
 * handler and a Created manager exist from onCreate to onDestroy, and a Bound manager exists from
 * system connection until unbind. Created listens to binding, screen configuration, persisted
 * settings and tutorial state, and holds a BoundAndEnabled group of subsystems. While bound,
 * ScreenMeasurer places two tiny invisible overlay windows in opposite corners and measures the
 * screen on every global layout or screen-on broadcast. Bound state is mirrored into shared
 * preferences so it can be read when no instance runs, and transformCoordinate maps points between
 * the four orientations.
 */
package com.github.aldano.touchpad.app.android.service

import android.accessibilityservice.AccessibilityService
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.PointF
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

import com.github.aldano.androidlib.core.DoLog
import com.github.aldano.androidlib.core.Orientation
import com.github.aldano.androidlib.core.RealScreenSize
import com.github.aldano.androidlib.core.activity.ContextCompanionWithStart
import com.github.aldano.androidlib.core.activity.ServiceIntent
import com.github.aldano.androidlib.core.defaultSharedPreferences
import com.github.aldano.androidlib.core.editAndCommit
import com.github.aldano.androidlib.core.postOnUiThread
import com.github.aldano.androidlib.core.realScreenDimensionsForOrientation
import com.github.aldano.androidlib.core.screenOrientation
import com.github.aldano.androidlib.core.windowManager
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.DataProp
import com.github.aldano.lib.prop.Prop
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.RunIfNotClosedYet
import com.github.aldano.touchpad.app.android.activity.ChecklistTutorialActivity
import com.github.aldano.touchpad.app.android.persist.HideInLandscapeModePersister
import com.github.aldano.touchpad.app.android.persist.ServiceEnabledPersister
import com.github.aldano.touchpad.app.android.persist.TutorialCompletedPersister
import com.github.aldano.touchpad.app.android.util.Xy
import com.github.aldano.touchpad.app.android.util.XyBounds

import java.io.Closeable
import java.io.Serializable

/**
 * Use [AppService.Companion] to start it.
 */
class AppService:AccessibilityService(),DoLog
{
    /** subsystem which handles intents sent to this service*/
    private val onStartCommandHandler = RaiiProp<OnStartCommandHandler>(Opt.none())

    /** subsystem manager which exists between [onCreate] and [onDestroy]*/
    private val created = RaiiProp<Created>(Opt.none())

    /** subsystem manager which is present while this service is bound to the system*/
    internal val bound = RaiiProp<Bound>(Opt.none())

    /** the screen's configuration while this service is bound to the system; empty otherwise*/
    internal val _screenConfiguration = DataProp<Opt<ScreenConfiguration>>(Opt.of())

    /** sealed class to represent what [AppService] should do upon receiving a [ServiceIntent] with extra data.*/
    sealed class Params:Serializable
    {
        /** show an ad*/
        class ShowAd(val broadcastAction:String):Params()

        /**
         * this is a dummy class to insert a command to the service to refresh
         * whether it is bound to system and what screen dimensions are.
         */
        class UpdateIsBound:Params()

        /**
         * this is a dummy class to insert a command to the service to toggle whether
         * the trackpad subsystem is enabled.
         */
        class ToggleTrackpad:Params()

        /**
         * this is a dummy class to insert a command to the service to open
         * the quick settings.
         */
        class OpenQuickSettings:Params()
    }

    // Builds the intent handler before Created, and onDestroy tears them down in the reverse
    // order.
    override fun onCreate()
    {
        super.onCreate()
        onStartCommandHandler.value = {Opt.some(OnStartCommandHandler(this))}
        created.value = {Opt.some(Created(this))}
    }

    override fun onDestroy()
    {
        created.value = {Opt.none()}
        onStartCommandHandler.value = {Opt.none()}
        super.onDestroy()
    }

    override fun onStartCommand(intent:Intent,flags:Int,startId:Int):Int
    {
        // Before onCreate or after onDestroy the handler is empty, so the intent is dropped
        // without effect.
        onStartCommandHandler.value().opt?.onStartCommand(fromIntent(intent),startId)
        // START_REDELIVER_INTENT asks the system to deliver the last intent again if the process
        // is killed before the command finishes.
        return Service.START_REDELIVER_INTENT
    }

    // Rotation and resize are not handled here; while bound, ScreenMeasurer's global layout
    // listener detects them instead.
    override fun onConfigurationChanged(newConfig:Configuration)
    {
        // do nothing
    }

    // Connection to the system is the point where the Bound subsystems start, and onUnbind or
    // updateIsBound empties them again.
    override fun onServiceConnected()
    {
        bound.value = {Opt.some(Bound(this))}
    }

    override fun onUnbind(intent:Intent?):Boolean
    {
        bound.value = {Opt.none()}

        // return false here so the system doesn't attempt to rebind this service
        return false
    }

    /**
     * manages [boundAndEnabled] while this service is created.
     */
    internal class Created(val appService:AppService):Closeable,DoLog
    {
        // A plain flag with no logic here; any code that sets or reads it keeps its own rules.
        internal var shouldBeEnabled:Boolean = false

        /** subsystems that run while this service is bound and enabled*/
        val boundAndEnabled = RaiiProp<BoundAndEnabled>(Opt.none())
        // Subscribes one BoundAndEnabledListener, given this Created, to exactly six sources:
        // bound state, screen configuration, three persisted settings and the tutorial activity's
        // resumed count. The returned handle is what close() shuts down.
        private val boundAndEnabledListener = listOf<ReadOnlyProp<*,*>>(
            appService.bound,
            appService.screenConfiguration,
            ServiceEnabledPersister,
            TutorialCompletedPersister,
            HideInLandscapeModePersister,
            ChecklistTutorialActivity.resumedCount
        ).listen(BoundAndEnabledListener(this))

        // Stops listening first, so no change from those six sources reaches the listener after
        // boundAndEnabled has been emptied.
        override fun close()
        {
            boundAndEnabledListener.close()
            boundAndEnabled.value = {Opt.none()}
        }
    }

    /**
     * methods on this interface are called when the screen orientation or resolution
     * changes.
     */
    interface SubSystem:AppService.ScreenMeasurerListener,Closeable

    // Exists only while the system has the service connected. Its constructor adds two overlay
    // views through ScreenMeasurer and marks the service as bound in shared preferences.
    internal class Bound(val appService:AppService):Closeable
    {
        val screenMeasurer = ScreenMeasurer(appService)
        // Starts with the current orientation as both old and new, so the first configuration
        // never reports a rotation.
        val screenConfiguration = DataProp(ScreenConfiguration(
            appService.windowManager.defaultDisplay.screenOrientation,
            appService.windowManager.defaultDisplay.screenOrientation,
            screenMeasurer.computeScreenDimensions()))
        val appServiceScreenConfigurationUpdater:RunIfNotClosedYet

        init
        {
            screenMeasurer.listeners += object:ScreenMeasurerListener
            {
                override fun onScreenSizeChanged(oldOrientation:Orientation,newOrientation:Orientation,screenDimensions:AppService.ScreenDimensions)
                {
                    screenConfiguration.value = ScreenConfiguration(oldOrientation,newOrientation,screenDimensions)
                }
            }

            // The updater is wrapped so the same object can be run later from the UI thread and
            // also closed in close().
            appServiceScreenConfigurationUpdater = RunIfNotClosedYet(ScreenConfigurationUpdater(this))

            // update screen configurations when service is bound
            postOnUiThread {appServiceScreenConfigurationUpdater.runIfNotClosedYet()}
            // Written after the measurer and updater exist, so a reader that sees true finds a
            // fully built Bound.
            Companion._IsBound[appService] = true
        }

        // Marks the service unbound first, then removes the overlay views and receiver, closes the
        // pending updater and empties the service-wide configuration so readers see no stale
        // dimensions.
        override fun close()
        {
            Companion._IsBound[appService] = false
            screenMeasurer.close()
            appServiceScreenConfigurationUpdater.close()
            appService._screenConfiguration.value = Opt.of()
        }
    }

    // Receives the orientation before and after a layout pass along with freshly measured
    // dimensions; equal orientations mean only the size or layout changed.
    interface ScreenMeasurerListener
    {
        fun onScreenSizeChanged(oldOrientation:Orientation,newOrientation:Orientation,screenDimensions:AppService.ScreenDimensions)
    }

    // Measures the usable screen from two overlay views pinned to opposite corners and notifies
    // every registered listener on each global layout pass and each screen-on broadcast.
    internal class ScreenMeasurer(val appService:AppService):BroadcastReceiver(),Closeable
    {
        private inner class LayoutChangedListener:ViewTreeObserver.OnGlobalLayoutListener,DoLog
        {
            override fun onGlobalLayout()
            {
                // Captures the previous orientation before overwriting it, so listeners get the
                // pair. Both views register this same listener, so one layout pass can notify
                // twice, and the second call then sees equal orientations.
                val oldOrientation = this@ScreenMeasurer.oldOrientation
                val newOrientation = appService.windowManager.defaultDisplay.screenOrientation
                this@ScreenMeasurer.oldOrientation = newOrientation
                val screenDimensions = computeScreenDimensions()
                listeners.forEach {
                    it.onScreenSizeChanged(oldOrientation,newOrientation,screenDimensions)
                }
            }
        }

        // Listeners are kept in a set, so adding the same listener twice still notifies it only
        // once per measurement.
        val listeners = mutableSetOf<ScreenMeasurerListener>()

        /** used to detect orientation changes*/
        private var oldOrientation:Orientation = appService.windowManager.defaultDisplay.screenOrientation

        // These views are never drawn or touched; only their on-screen positions are read in
        // computeScreenDimensions.
        private val bottomRightView:View = View(appService)
        private val topLeftView:View = View(appService)
        private val layoutChangeListener = LayoutChangedListener()

        init
        {
            appService.windowManager.addView(bottomRightView,layoutParams(Gravity.BOTTOM or Gravity.RIGHT))
            appService.windowManager.addView(topLeftView,layoutParams(Gravity.TOP or Gravity.LEFT))
            bottomRightView.viewTreeObserver.addOnGlobalLayoutListener(layoutChangeListener)
            topLeftView.viewTreeObserver.addOnGlobalLayoutListener(layoutChangeListener)

            // A screen-on broadcast triggers a fresh measurement, and close() unregisters this
            // receiver before removing the views.
            appService.registerReceiver(this,IntentFilter(Intent.ACTION_SCREEN_ON))
        }

        override fun close()
        {
            appService.unregisterReceiver(this)
            bottomRightView.viewTreeObserver.removeOnGlobalLayoutListener(layoutChangeListener)
            topLeftView.viewTreeObserver.removeOnGlobalLayoutListener(layoutChangeListener)
            appService.windowManager.removeViewImmediate(bottomRightView)
            appService.windowManager.removeViewImmediate(topLeftView)
        }

        // Returns coordinates relative to the top-left view. For example, with a real size of
        // 1080x1920, the top-left view at (0,24) and the bottom-right view at (1078,1768), the
        // bounds excluding the nav bar are 0..1078 by 0..1744, and the bounds including it are
        // 0..1080 by -24..1896.
        fun computeScreenDimensions():AppService.ScreenDimensions
        {
            val display = appService.windowManager.defaultDisplay
            // The real size is chosen for the horizontal or vertical form of the current
            // orientation, so width and height swap with rotation.
            val expectedSize = display.realScreenDimensionsForOrientation(display.screenOrientation.hvOrientation)

            val bottomRight = IntArray(2)
            bottomRightView.getLocationOnScreen(bottomRight)
            val pointFBottomRight = PointF(bottomRight[0].toFloat(),bottomRight[1].toFloat())

            val topLeft = IntArray(2)
            topLeftView.getLocationOnScreen(topLeft)
            val pointFTopLeft = PointF(topLeft[0].toFloat(),topLeft[1].toFloat())

            // getLocationOnScreen gives each view's top-left corner, so these ranges stop 2 px
            // short of the edge because the bottom-right view is 2x2.
            val screenXBoundsExcludingNavBar = 0f..pointFBottomRight.x-pointFTopLeft.x
            val screenYBoundsExcludingNavBar = 0f..pointFBottomRight.y-pointFTopLeft.y
            val screenBoundsExcludingNavBar = XyBounds(screenXBoundsExcludingNavBar,screenYBoundsExcludingNavBar)
            // Shifts the full real size by the top-left view's offset, so regions outside the
            // usable area get negative or larger-than-usable coordinates.
            val screenXBoundsIncludingNavBar = -pointFTopLeft.x..expectedSize.w-pointFTopLeft.x
            val screenYBoundsIncludingNavBar = -pointFTopLeft.y..expectedSize.h-pointFTopLeft.y
            val screenBoundsIncludingNavBar = XyBounds(screenXBoundsIncludingNavBar,screenYBoundsIncludingNavBar)
            return AppService.ScreenDimensions(expectedSize,screenBoundsExcludingNavBar,screenBoundsIncludingNavBar)
        }

        private fun layoutParams(gravity:Int):WindowManager.LayoutParams
        {
            return WindowManager.LayoutParams().apply {
                type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                format = PixelFormat.TRANSLUCENT
                flags = flags or // allow the view to be positioned anywhere on the screen, including under the nav bar
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or // never take focus or touches
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE

                // A 2x2 size keeps the overlays negligible, and gravity alone decides which corner
                // each one sits in.
                width = 2
                height = 2
                this.gravity = gravity
            }
        }

        /** force listeners to be notified even if nothing has changed*/
        fun notifyAllListenersAboutPseudoOrientationChange()
        {
            // Calls the layout handler directly, so listeners get the current measurement and the
            // last seen orientation is updated as a side effect.
            layoutChangeListener.onGlobalLayout()
        }

        override fun onReceive(context:Context?,intent:Intent?)
        {
            // A null intent or null action returns at once.
            when(intent?.action ?: return)
            {
                Intent.ACTION_SCREEN_ON ->
                {
                    // re-measure the screen when it turns on
                    layoutChangeListener.onGlobalLayout()
                }

                // no ops for other intent actions
            }
        }
    }

    // Pairs the orientations before and after a change with the dimensions measured after it;
    // equal orientations mean no rotation.
    data class ScreenConfiguration(
        val oldOrientation:Orientation,
        val newOrientation:Orientation,
        val screenDimensions:ScreenDimensions)

    data class ScreenDimensions(
        val realScreenSize:RealScreenSize,
        val screenBoundsExcludingNavBar:XyBounds,
        val screenBoundsIncludingNavBar:XyBounds)

    // Groups subsystems so that all of them are closed together, last-passed first, mirroring the
    // order they were given in.
    internal class BoundAndEnabled(vararg val subSystems:Closeable):Closeable
    {
        override fun close() = subSystems.toList().asReversed().forEach {it.close()}
    }

    // Accessibility events and interrupts are ignored; the service is used for its overlay windows
    // and lifetime callbacks.
    override fun onAccessibilityEvent(event:AccessibilityEvent?)
    {
        // do nothing
    }

    override fun onInterrupt()
    {
        // do nothing
    }

    // Gives null while the service is not bound, because the measurer only exists inside Bound.
    fun computeScreenDimensions() = bound.value().opt?.screenMeasurer?.computeScreenDimensions()

    /**
     * maps [position] from the coordinate space of [oldScreenOrientation] to that of
     * [newScreenOrientation] on a screen of [newRealScreenSize].
     */
    fun transformCoordinate(oldScreenOrientation:Orientation,newScreenOrientation:Orientation,position:Xy,newRealScreenSize:RealScreenSize):Xy
    {
        // For example, going from REGULAR_PORTRAIT to REGULAR_LANDSCAPE with a new size of
        // 1920x1080 maps (100,500) to (500,1080-100) = (500,980). Going from REGULAR_PORTRAIT to
        // REVERSE_PORTRAIT on 1080x1920 maps it to (980,1420).
        return when (oldScreenOrientation)
        {
            Orientation.REGULAR_PORTRAIT -> when (newScreenOrientation)
            {
                Orientation.REGULAR_PORTRAIT -> position
                Orientation.REVERSE_PORTRAIT -> position.copy(newRealScreenSize.w-position.x,newRealScreenSize.h-position.y)
                Orientation.REGULAR_LANDSCAPE -> position.copy(position.y,newRealScreenSize.h-position.x)
                Orientation.REVERSE_LANDSCAPE -> position.copy(newRealScreenSize.w-position.y,position.x)
            }
            Orientation.REVERSE_PORTRAIT -> when (newScreenOrientation)
            {
                Orientation.REVERSE_PORTRAIT -> position
                Orientation.REGULAR_PORTRAIT -> position.copy(newRealScreenSize.w-position.x,newRealScreenSize.h-position.y)
                Orientation.REVERSE_LANDSCAPE -> position.copy(position.y,newRealScreenSize.h-position.x)
                Orientation.REGULAR_LANDSCAPE -> position.copy(newRealScreenSize.w-position.y,position.x)
            }
            Orientation.REGULAR_LANDSCAPE -> when (newScreenOrientation)
            {
                Orientation.REGULAR_LANDSCAPE -> position
                Orientation.REVERSE_LANDSCAPE -> position.copy(newRealScreenSize.w-position.x,newRealScreenSize.h-position.y)
                Orientation.REVERSE_PORTRAIT -> position.copy(position.y,newRealScreenSize.h-position.x)
                Orientation.REGULAR_PORTRAIT -> position.copy(newRealScreenSize.w-position.y,position.x)
            }
            Orientation.REVERSE_LANDSCAPE -> when (newScreenOrientation)
            {
                Orientation.REVERSE_LANDSCAPE -> position
                Orientation.REGULAR_LANDSCAPE -> position.copy(newRealScreenSize.w-position.x,newRealScreenSize.h-position.y)
                Orientation.REGULAR_PORTRAIT -> position.copy(position.y,newRealScreenSize.h-position.x)
                Orientation.REVERSE_PORTRAIT -> position.copy(newRealScreenSize.w-position.y,position.x)
            }
        }
    }

    // Read-only view of _screenConfiguration, which holds an empty Opt whenever the service is not
    // bound.
    val screenConfiguration:ReadOnlyProp<Unit,Opt<ScreenConfiguration>> get() = _screenConfiguration

    /** trigger this service to update whether this service is bound*/
    fun updateIsBound() {
        // Treats a null serviceInfo as not connected: it drops Bound when the connection is gone
        // and creates one when a connection exists without it.
        if (bound.value().opt != null && this.serviceInfo == null) {
            bound.value = {Opt.none()}
        } else if (bound.value().opt == null && this.serviceInfo != null) {
            bound.value = {Opt.some(Bound(this))}
        }
        // Always rewrites the stored flag, so shared preferences match the current Bound even when
        // neither branch ran.
        Companion._IsBound[this] = bound.value().opt != null
    }

    /**
     * Starts this [AppService] and sends it [Params].
     */
    companion object:ContextCompanionWithStart<AppService,Params>(ServiceIntent.FACTORY)
    {
        /** whether an [AppService] is currently bound to the system*/
        val isBound:ReadOnlyProp<Context,Boolean> get() = _IsBound

        /**
         * stored in the shared preferences so that it can be read when the
         * [AppService] instance is not running.
         */
        internal object _IsBound:Prop<Context,Boolean>(),DoLog
        {
            // Keyed by this object's qualified class name; doGet returns false if the key was
            // never written.
            internal val sharedPrefKey = this::class.qualifiedName

            override fun doGet(context:Context):Boolean
            {
                return context.defaultSharedPreferences.getBoolean(sharedPrefKey,false)
            }

            override fun doSet(context:Context,value:Boolean)
            {
                context.defaultSharedPreferences.editAndCommit {putBoolean(sharedPrefKey,value)}
            }
        }

        /**
         * Tells the companion's start helper which service class its intents target.
         */
        override val contextClass:Class<AppService> get() = AppService::class.java
    }
}
