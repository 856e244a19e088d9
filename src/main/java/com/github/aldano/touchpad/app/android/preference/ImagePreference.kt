/*
 * shows the persisted cursor image as a preview in the preference's widget area, and opens the
 * cursor image picker on click. Binding a view holder fills attached, and runningAssigner turns
 * that into a Running state. Running subscribes to CursorConfigPersister and repaints the preview
 * whenever the stored drawable changes. Detaching clears both states and closes the assigner.
 */
package com.github.aldano.touchpad.app.android.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.MutableProp
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.getValue
import com.github.aldano.lib.prop.map
import com.github.aldano.lib.prop.setValue
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.activity.CursorImagePickerDialog
import com.github.aldano.touchpad.app.android.persist.CursorConfigPersister
import com.github.aldano.touchpad.app.android.util.ResourceValue

import java.io.Closeable
import java.io.Serializable

class ImagePreference(context:Context,attrs:AttributeSet):Preference(context,attrs)
{
    init
    {
        // the widget layout must contain a view with id cursor_preview, otherwise building
        // Attached throws.
        widgetLayoutResource = R.layout.layout__cursor_image_preview
    }

    /**
     * different state objects depending on the lifecycle state of this
     * preference.
     */
    private val attached:RaiiProp<Attached> = RaiiProp(Opt.none())
    private val running:RaiiProp<Running> = RaiiProp(Opt.none())

    /**
     * sets [running] property when [attached] becomes available, and clears
     * it otherwise.
     */
    private val runningAssigner = attached.listen {
        // every change of attached rebuilds running: a present Attached yields a new Running bound
        // to it, an absent one empties running.
        attached.getValue()().opt?.let {running.setValue {Opt.some(Running(it))}}
            ?: running.setValue {Opt.none()}
    }

    override fun onBindViewHolder(holder:PreferenceViewHolder)
    {
        super.onBindViewHolder(holder)
        // each rebind stores a fresh holder-bound state, which in turn creates a new Running
        // through runningAssigner.
        attached.setValue {Opt.some(Attached(this,holder))}
    }

    override fun onDetached()
    {
        // clearing attached already empties running via runningAssigner; running is then cleared
        // explicitly, and the assigner is closed last so attached no longer drives running.
        attached.setValue {Opt.none()}
        running.setValue {Opt.none()}
        runningAssigner.close()
        super.onDetached()
    }

    override fun onClick()
    {
        super.onClick()
        // clicks before binding or after detaching do nothing, since running is empty then.
        running.getValue()().opt?.onClick()
    }

    private class Attached(val preference:ImagePreference,holder:PreferenceViewHolder):Closeable
    {
        // the cursor preview view is looked up once per bound holder; a missing view throws.
        val previewView = holder
            .itemView
            .findViewById<View>(R.id.cursor_preview)
            ?: throw NullPointerException()

        fun setPreviewDrawable(newDrawableResId:Int)
        {
            previewView.setBackgroundResource(newDrawableResId)
        }

        override fun close()
        {
        }
    }

    private class Running(val attached:Attached):Closeable
    {
        // the callback ignores the change payload and re-reads the current drawable id from
        // CursorConfigPersister.
        private val cursorDrawableListener = CursorImageDrawableResIdPersistenceStrategy().listen(attached.preference.context) {
            attached.setPreviewDrawable(CursorConfigPersister[attached.preference.context].cursorDrawableResId.value)
        }

        override fun close()
        {
            // closing unsubscribes the preview from persisted cursor config changes.
            cursorDrawableListener.close()
        }

        fun onClick()
        {
            // the dialog gets a strategy object, through which it reads and writes the persisted
            // drawable, rather than a plain value.
            CursorImagePickerDialog.start(
                attached.preference.context,
                CursorImagePickerDialog.Params(
                    CursorImageDrawableResIdPersistenceStrategy()
                )
            )
        }
    }

    /**
     * exposes the cursorDrawableResId field of the persisted cursor config as a MutableProp keyed
     * by Context; it holds no state, so separate instances behave the same.
     */
    private class CursorImageDrawableResIdPersistenceStrategy:MutableProp<Context,ResourceValue>,Serializable
    {
        override fun get(context:Context):ResourceValue = CursorConfigPersister[context].cursorDrawableResId

        override fun set(context:Context,value:ResourceValue)
        {
            // writes by copying the stored config with only cursorDrawableResId replaced, so other
            // fields keep their stored values.
            CursorConfigPersister[context] = CursorConfigPersister[context].copy(
                cursorDrawableResId = value,
            )
        }

        override val change:ReadOnlyProp.Change<Context,ResourceValue>
            get() = CursorConfigPersister.change.map(this) {it.cursorDrawableResId}

        override fun listen(context:Context,onChanged:(ReadOnlyProp.Change<Context,ResourceValue>)->Unit):Closeable
            = CursorConfigPersister.listen(context) {onChanged(it.map(this) {change -> change.cursorDrawableResId})}

        override fun listen(onChanged:(ReadOnlyProp.Change<Context,ResourceValue>)->Unit):Closeable
            = CursorConfigPersister.listen {onChanged(it.map(this) {change -> change.cursorDrawableResId})}
    }
}
