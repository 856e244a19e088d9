package com.github.aldano.androidlib.seekbar

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.github.aldano.androidlib.R
import com.github.aldano.lib.prop.Prop
import com.github.aldano.lib.prop.value

/**
 * A seek bar from min to max that shows its value beside it.
 */
class SeekBarWithFeedback(context:Context,attrs:AttributeSet?):LinearLayout(context,attrs)
{
    interface Listener
    {
        /**
         * [fromUser] is false where the progress was set in code.
         */
        fun onProgressChanged(source:SeekBarWithFeedback,progress:Int,fromUser:Boolean)
    }

    var listener:Listener? = null

    private val seekBar:SeekBar
    private val feedback:TextView
    private var min = 0

    /**
     * the value the bar shows; setting it tells [listener] with fromUser false.
     */
    val progress = object:Prop<Unit,Int>()
    {
        override fun doGet(context:Unit):Int = min+seekBar.progress

        override fun doSet(context:Unit,value:Int)
        {
            seekBar.progress = value-min
        }
    }

    init
    {
        orientation = HORIZONTAL
        inflate(context,R.layout.androidlib__seek_bar_with_feedback,this)
        seekBar = findViewById(R.id.androidlib__seek_bar)!!
        feedback = findViewById(R.id.androidlib__seek_bar__feedback)!!
        // SeekBar's own min needs API 26, so the bar runs from 0 and min is added to its progress.
        val attributes = context.obtainStyledAttributes(attrs,R.styleable.SeekBarWithFeedback)
        setRange(
            attributes.getInt(R.styleable.SeekBarWithFeedback_min,0),
            attributes.getInt(R.styleable.SeekBarWithFeedback_android_max,100))
        attributes.recycle()
        seekBar.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener
        {
            override fun onProgressChanged(seekBar:SeekBar?,progress:Int,fromUser:Boolean)
            {
                feedback.text = (min+progress).toString()
                listener?.onProgressChanged(this@SeekBarWithFeedback,min+progress,fromUser)
            }

            override fun onStartTrackingTouch(seekBar:SeekBar?)
            {
            }

            override fun onStopTrackingTouch(seekBar:SeekBar?)
            {
            }
        })
    }

    fun setRange(min:Int,max:Int)
    {
        this.min = min
        seekBar.max = max-min
        feedback.text = progress.value.toString()
    }
}
