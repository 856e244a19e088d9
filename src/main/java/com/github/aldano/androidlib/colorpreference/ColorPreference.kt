package com.github.aldano.androidlib.colorpreference

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.github.aldano.androidlib.R
import com.github.aldano.androidlib.core.layoutInflater
import com.github.aldano.androidlib.seekbar.SeekBarWithFeedback
import com.github.aldano.lib.prop.value

/**
 * A preference that shows a color, and lets the user pick another with alpha, red, green and
 * blue seek bars. The color is saved and loaded through the [PersistenceStrategy] it is given.
 */
class ColorPreference(context:Context,attrs:AttributeSet?):Preference(context,attrs)
{
    interface PersistenceStrategy
    {
        fun save(context:Context,color:Int)
        fun load(context:Context):Int
    }

    private lateinit var persistenceStrategy:PersistenceStrategy

    init
    {
        widgetLayoutResource = R.layout.androidlib__preference_widget__color
    }

    fun setPersistenceStrategy(persistenceStrategy:PersistenceStrategy)
    {
        this.persistenceStrategy = persistenceStrategy
        notifyChanged()
    }

    override fun onBindViewHolder(holder:PreferenceViewHolder)
    {
        super.onBindViewHolder(holder)
        holder.findViewById(R.id.androidlib__color_swatch)!!.setBackgroundColor(persistenceStrategy.load(context))
    }

    override fun onClick()
    {
        super.onClick()
        val view = context.layoutInflater.inflate(R.layout.androidlib__dialog__color,null)
        val swatch = view.findViewById<View>(R.id.androidlib__color_swatch)!!
        val channels = listOf(
            R.id.androidlib__color__alpha,
            R.id.androidlib__color__red,
            R.id.androidlib__color__green,
            R.id.androidlib__color__blue)
            .map {view.findViewById<SeekBarWithFeedback>(it)!!}
        val color = {
            val (alpha,red,green,blue) = channels.map {it.progress.value}
            Color.argb(alpha,red,green,blue)
        }
        val oldColor = persistenceStrategy.load(context)
        listOf(Color.alpha(oldColor),Color.red(oldColor),Color.green(oldColor),Color.blue(oldColor))
            .zip(channels)
            .forEach {(value,channel) -> channel.progress.value = value}
        swatch.setBackgroundColor(oldColor)
        channels.forEach {
            it.listener = object:SeekBarWithFeedback.Listener
            {
                override fun onProgressChanged(source:SeekBarWithFeedback,progress:Int,fromUser:Boolean)
                {
                    swatch.setBackgroundColor(color())
                }
            }
        }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(android.R.string.ok) {_,_ ->
                persistenceStrategy.save(context,color())
                notifyChanged()
            }
            .setNegativeButton(android.R.string.cancel,null)
            .show()
    }
}
