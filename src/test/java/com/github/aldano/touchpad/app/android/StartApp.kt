package com.github.aldano.touchpad.app.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host, as a launcher would: the App is created, the launcher intent starts
 * MainActivity, the activities it opens are started in turn, and what shows last is written to
 * target/screenshot.png. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp
{
    @Test
    fun start()
    {
        val app = RuntimeEnvironment.getApplication()
        var intent:Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity:Activity? = null
        while (intent != null)
        {
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(activityClass,intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(app).nextStartedActivity
        }
        val view = activity!!.window.decorView
        val bitmap = Bitmap.createBitmap(view.width,view.height,Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(System.getProperty("screenshot.dir","target"),"screenshot.png").outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG,100,it)
        }
        println("started ${activity.javaClass.simpleName}; screenshot: target/screenshot.png")
    }
}
