/*
 * sends each app event to two analytics backends, Crashlytics Answers and Firebase Analytics, so
 * both receive the same event. event names and parameter keys are kept in private sealed objects,
 * so both sides log identical strings. the methods keep no state of their own, and the context is
 * needed only to get the Firebase instance.
 */
package com.github.aldano.touchpad.app.android

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.LevelEndEvent
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseLogger
{
    fun logGesture(context:Context,gestureCount:Int)
    {
        // Answers gets the count as a custom attribute under the same key Firebase uses, e.g. a
        // gesture count of 3 is logged as count=3 in both.
        Crashlytics.getInstance().answers.logCustom(
            CustomEvent(Event.DispatchGesture.eventName)
                .putCustomAttribute(Event.DispatchGesture.gestureCountParam,gestureCount))
        FirebaseAnalytics.getInstance(context).logEvent(
            Event.DispatchGesture.eventName,Bundle().apply {
            putInt(Event.DispatchGesture.gestureCountParam,gestureCount)
        })
    }

    fun logAndroidCancelledGesture(context:Context)
    {
        Crashlytics.getInstance().answers.logCustom(CustomEvent(Event.GestureCancelledByAndroidOs.eventName))
        // only the Firebase event carries the device and build details; the Answers event above is
        // sent with no attributes.
        FirebaseAnalytics.getInstance(context).logEvent(Event.GestureCancelledByAndroidOs.eventName,Bundle().apply {
            putString("product",Build.PRODUCT)
            putString("device",Build.DEVICE)
            putString("board",Build.BOARD)
            putString("manufacturer",Build.MANUFACTURER)
            putString("brand",Build.BRAND)
            putString("model",Build.MODEL)
            putString("bootloader",Build.BOOTLOADER)
            putString("git_hash",BuildConfig.GIT_HASH)
        })
    }

    fun logTutorialComplete(context:Context)
    {
        // Answers records tutorial completion as a successful level end named after the event, not
        // as a custom event.
        Crashlytics.getInstance()
            .answers
            .logLevelEnd(
                LevelEndEvent()
                    .putLevelName(Event.TutorialComplete.eventName)
                    .putSuccess(true)
            )
        FirebaseAnalytics
            .getInstance(context)
            .logEvent(
                Event.TutorialComplete.eventName,
                Bundle()
            )
        // also sets a user property to a fixed value, so the mark stays on the user after this
        // single event.
        FirebaseAnalytics
            .getInstance(context)
            .setUserProperty(UserProp.TutorialFinisher.name,UserProp.TutorialFinisher.defaultValue)
    }

    // each name here is shared by both backends, so changing one renames the event in both.
    private sealed class Event
    {
        abstract val eventName:String

        object GestureCancelledByAndroidOs:Event()
        {
            override val eventName = "cancelled_by_os"
        }

        object TutorialComplete:Event()
        {
            override val eventName = "tutorial_complete"
        }

        object DispatchGesture:Event()
        {
            override val eventName = "dispatch_gesture"
            val gestureCountParam = "count"
        }
    }

    private sealed class UserProp
    {
        abstract val name:String

        object TutorialFinisher:UserProp()
        {
            override val name = "tut_finisher"
            val defaultValue = "true"
        }
    }
}
