package com.github.aldano.touchpad.app.android.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.github.aldano.androidlib.core.activity.ActivityIntent
import com.github.aldano.androidlib.core.activity.ContextCompanionWithStart
import com.github.aldano.androidlib.core.layoutInflater
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.MutableProp
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.util.*

import java.io.Closeable
import java.io.Serializable

import kotlinx.android.extensions.LayoutContainer

/**
 * Shows the cursor images; the one picked is stored through [Params.strategy] and the dialog
 * closes.
 */
class CursorImagePickerDialog:AppCompatActivity()
{
    private val created = RaiiProp<Created>(Opt.none())

    override fun onCreate(savedInstanceState:Bundle?)
    {
        super.onCreate(savedInstanceState)
        created.value = {Opt.of(Created(this,fromIntent(intent)))}
    }

    override fun onDestroy()
    {
        created.value = {Opt.none()}
        super.onDestroy()
    }

    /**
     * the strategy travels in the intent, so it must be serializable.
     */
    class Params(val strategy:MutableProp<Context,ResourceValue>):Serializable

    companion object:ContextCompanionWithStart<CursorImagePickerDialog,Params>(ActivityIntent.FACTORY)
    {
        override val contextClass get() = CursorImagePickerDialog::class.java

        val cursorImages = listOf(
            ic_baseline_radio_button_checked_24px(),
            ic_baseline_radio_button_unchecked_24px(),
            ic_baseline_lens_24px(),
            ic_baseline_panorama_fish_eye_24px(),
            ic_baseline_trip_origin_24px(),
            ic_baseline_adjust_24px(),
            ic_baseline_album_24px(),
            ic_baseline_control_point_24px(),
            ic_baseline_my_location_24px(),
            ic_baseline_location_searching_24px(),
            ic_baseline_center_focus_strong_24px(),
            ic_baseline_center_focus_weak_24px(),
            ic_baseline_filter_tilt_shift_24px(),
            ic_baseline_brightness_5_24px(),
            ic_baseline_brightness_7_24px(),
            ic_baseline_wb_sunny_24px(),
            ic_baseline_crop_square_24px(),
            ic_baseline_gamepad_24px(),
            ic_baseline_settings_20px())
    }

    private class Layout(parent:ViewGroup):LayoutContainer
    {
        override val containerView:View = parent.context.layoutInflater.inflate(R.layout.activity__cursor_image_picker,parent,false)
    }

    private class Created(val activity:CursorImagePickerDialog,val params:Params):Closeable
    {
        val layout = Layout(activity.findViewById(android.R.id.content))

        init
        {
            activity.setContentView(layout.containerView)
            val gridView = layout.containerView.findViewById<GridView>(R.id.grid_view__cursor_images)
            gridView.adapter = object:ArrayAdapter<ResourceValue>(activity,0,cursorImages)
            {
                override fun getView(position:Int,convertView:View?,parent:ViewGroup):View
                {
                    val imageView = convertView as? ImageView ?: ImageView(activity)
                    imageView.setImageResource(cursorImages[position].value)
                    return imageView
                }
            }
            gridView.setOnItemClickListener {_,_,position,_ ->
                params.strategy[activity] = cursorImages[position]
                activity.finish()
            }
        }

        override fun close()
        {
        }
    }
}
