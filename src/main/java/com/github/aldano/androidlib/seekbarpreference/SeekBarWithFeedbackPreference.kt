package com.github.aldano.androidlib.seekbarpreference

import android.content.Context
import android.util.AttributeSet

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.github.aldano.androidlib.R
import com.github.aldano.androidlib.seekbar.SeekBarWithFeedback
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.value

import java.io.Closeable

/**
 * A preference holding a [SeekBarWithFeedback], whose value is saved and loaded through the
 * [PersistenceStrategy] it is given.
 */
class SeekBarWithFeedbackPreference(context:Context,attrs:AttributeSet?):Preference(context,attrs)
{
    interface PersistenceStrategy
    {
        val save:(Context,Int)->Unit

        /**
         * calls [onSaved] with the saved value now and after each save, until closed.
         */
        fun load(context:Context,onSaved:(Context,Int)->Unit):Closeable
    }

    private val min:Int
    private val max:Int
    private lateinit var persistenceStrategy:PersistenceStrategy

    /**
     * the seek bar shown while this preference is bound to a view.
     */
    private val bound = RaiiProp<Bound>(Opt.none())

    init
    {
        layoutResource = R.layout.androidlib__preference__seek_bar_with_feedback
        val attributes = context.obtainStyledAttributes(attrs,R.styleable.SeekBarWithFeedbackPreference)
        min = attributes.getInt(R.styleable.SeekBarWithFeedbackPreference_min,0)
        max = attributes.getInt(R.styleable.SeekBarWithFeedbackPreference_android_max,100)
        attributes.recycle()
    }

    fun setPersistenceStrategy(persistenceStrategy:PersistenceStrategy)
    {
        this.persistenceStrategy = persistenceStrategy
        // binds again, so a shown seek bar loads through the new strategy
        notifyChanged()
    }

    override fun onBindViewHolder(holder:PreferenceViewHolder)
    {
        super.onBindViewHolder(holder)
        val seekBar = holder.findViewById(R.id.androidlib__seek_bar_with_feedback) as SeekBarWithFeedback
        bound.value = {Opt.some(Bound(this,seekBar))}
    }

    override fun onDetached()
    {
        bound.close()
        super.onDetached()
    }

    private class Bound(val preference:SeekBarWithFeedbackPreference,val seekBar:SeekBarWithFeedback):Closeable
    {
        private val loading:Closeable

        init
        {
            seekBar.setRange(preference.min,preference.max)
            loading = preference.persistenceStrategy.load(preference.context) {_,value -> seekBar.progress.value = value}
            seekBar.listener = object:SeekBarWithFeedback.Listener
            {
                override fun onProgressChanged(source:SeekBarWithFeedback,progress:Int,fromUser:Boolean)
                {
                    if (fromUser) preference.persistenceStrategy.save(preference.context,progress)
                }
            }
        }

        override fun close()
        {
            seekBar.listener = null
            loading.close()
        }
    }
}
