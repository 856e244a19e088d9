package com.github.aldano.androidlib.core

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.github.aldano.lib.domainobjects.serialize

import java.io.Serializable

val Context.windowManager:WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

val Context.layoutInflater:LayoutInflater
    get() = LayoutInflater.from(this)

@JvmName("layoutInflaterOf")
fun Context.getLayoutInflater():LayoutInflater = layoutInflater

fun Context.getStringCompat(resId:Int,vararg formatArgs:Any?):String = resources.getString(resId,*formatArgs)

fun Context.getColorCompat(resId:Int):Int = ContextCompat.getColor(this,resId)

fun Context.getDrawableCompat(resId:Int):Drawable = ContextCompat.getDrawable(this,resId)!!

fun Context.getClipboardManager():ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

fun getNotificationManager(context:Context):NotificationManager
{
    return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

val Context.defaultSharedPreferences:SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

@JvmName("defaultSharedPreferencesOf")
fun Context.getDefaultSharedPreferences():SharedPreferences = defaultSharedPreferences

@JvmName("defaultSharedPreferencesFor")
fun getDefaultSharedPreferences(context:Context):SharedPreferences = context.defaultSharedPreferences

/**
 * runs [edit] on an editor of these preferences, which it gets both as receiver and as argument,
 * then commits.
 */
fun <Result> SharedPreferences.editAndCommit(edit:SharedPreferences.Editor.(SharedPreferences.Editor)->Result):Boolean
{
    val editor = edit()
    editor.edit(editor)
    return editor.commit()
}

@JvmName("editAndCommitOf")
fun <Result> editAndCommit(preferences:SharedPreferences,edit:SharedPreferences.Editor.(SharedPreferences.Editor)->Result):Boolean
{
    return preferences.editAndCommit(edit)
}

/**
 * Base64 of the Java serialization of this object.
 */
fun Serializable.encodeToString():String = Base64.encodeToString(serialize(),Base64.DEFAULT)

@JvmName("encodeToStringOf")
fun encodeToString(serializable:Serializable):String = serializable.encodeToString()

/**
 * Used on a when, this makes it an expression, which the compiler checks for exhaustiveness.
 */
val <T> T.exhaustive:T
    get() = this

fun <T> T.exhaustive():T = this

val <T> T.forceExhaustiveWhen:T
    get() = this

/**
 * runs [block] on the UI thread after [delayMillis].
 */
fun postOnUiThread(delayMillis:Long = 0,block:()->Unit)
{
    Handler(Looper.getMainLooper()).postDelayed(block,delayMillis)
}

/**
 * every view below this one, at any depth.
 */
val View.descendants:List<View>
    get() = (this as? ViewGroup)
        ?.let {group -> (0 until group.childCount).map {group.getChildAt(it)}}
        ?.flatMap {listOf(it)+it.descendants}
        ?: emptyList()
