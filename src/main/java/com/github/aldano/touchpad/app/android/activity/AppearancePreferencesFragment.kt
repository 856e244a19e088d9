/*
 * Binds the touch pad overlay's appearance settings screen to its persisted configuration. When
 * the framework asks for preferences, the fragment builds a Created holder. The holder inflates
 * the preference XML, looks up each preference by its string-resource key, and gives each one a
 * persistence strategy. Color pickers read and write one field through load and save. Seek bars
 * save through a lambda and load by subscribing to a persister, which returns a Closeable. Several
 * strategies share CursorConfigPersister, and each rewrites its whole config with one field
 * changed.
 */
package com.github.aldano.touchpad.app.android.activity

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.github.aldano.androidlib.colorpreference.ColorPreference
import com.github.aldano.androidlib.core.getStringCompat
import com.github.aldano.androidlib.seekbarpreference.SeekBarWithFeedbackPreference
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.layout.MaximizedTrackpadLayout
import com.github.aldano.touchpad.app.android.persist.CursorConfigPersister
import com.github.aldano.touchpad.app.android.persist.ReplayPaintConfigPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadBorderScreenPaddingPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadBorderThicknessPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadCornerRadiiPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadMinimizedSizePersister
import com.github.aldano.touchpad.app.android.service.Cursor
import java.io.Closeable
import kotlin.math.roundToInt

/**
 * shows settings pertaining to the appearance of the overlay touch pad, and drawing effects.
 */
class AppearancePreferencesFragment:PreferenceFragmentCompat()
{
    /**
     * Holds the Created instance between onCreatePreferences and onDestroy; it starts as none, so
     * nothing is looked up before the preference screen exists.
     */
    private val created = RaiiProp<Created>(Opt.none())

    /**
     * activity!! throws if the fragment has no activity at this point; that activity becomes the
     * Context the holder uses to resolve preference keys.
     */
    override fun onCreatePreferences(savedInstanceState:Bundle?, rootKey:String?)
    {
        // The new value is given as a lambda returning an Opt, not as a plain Opt, so the Created
        // is built inside that lambda.
        created.value = {
            Opt.Some(Created(this@AppearancePreferencesFragment,activity!!))
        }
    }

    override fun onDestroy()
    {
        // Sets the holder to none before super.onDestroy, while the fragment it refers to is still
        // intact.
        created.value = {Opt.None()}
        super.onDestroy()
    }

    /**
     * Groups all preference lookups and strategy wiring into one object tied to the fragment's
     * lifetime. Kotlin runs init blocks and property initializers in the order written, and that
     * order is what makes inflate, then look up, then wire, work.
     */
    private class Created(
        val fragment:AppearancePreferencesFragment,
        val context:Context,
    ):Closeable
    {
        // preferences must be inflated before they can be looked up below
        init
        {
            fragment.addPreferencesFromResource(R.xml.preferences__appearance)
        }

        // Each lookup runs at construction, so a key missing from the inflated XML, or a
        // preference of another class, makes the cast in findPreference throw when the screen is
        // created rather than later.
        private val pref__floating_icon__size = findPreference<SeekBarWithFeedbackPreference>(R.string.pref__floating_icon__size__key)
        private val pref__cursor__size = findPreference<SeekBarWithFeedbackPreference>(R.string.pref__cursor__size__key)
        private val pref__cursor__color = findPreference<ColorPreference>(R.string.pref__cursor__color__key)
        private val pref__drag_color = findPreference<ColorPreference>(R.string.pref__drag_color__key)
        private val pref__drag_stroke_width = findPreference<SeekBarWithFeedbackPreference>(R.string.pref__drag_stroke_width__key)
        private val pref__move_color = findPreference<ColorPreference>(R.string.pref__move_color__key)
        private val pref__move_stroke_width = findPreference<SeekBarWithFeedbackPreference>(R.string.pref__move_stroke_width__key)
        private val pref__gesture_playback_color = findPreference<ColorPreference>(R.string.pref__gesture_playback_color__key)
        private val pref__gesture_playback_stroke_width = findPreference<SeekBarWithFeedbackPreference>(R.string.pref__gesture_playback_stroke_width__key)
        private val pref__border__stroke_width = findPreference<SeekBarWithFeedbackPreference>(R.string.pref__border__stroke_width__key)
        private val pref__border__screen_padding = findPreference<SeekBarWithFeedbackPreference>(R.string.pref__border__screen_padding__key)
        private val pref__border__corner_radii = findPreference<SeekBarWithFeedbackPreference>(R.string.pref__border__corner_radii__key)

        // Runs after every lookup above has finished, so each property is already set when it is
        // wired.
        init
        {
            pref__drag_color.setPersistenceStrategy(object:ColorPreference.PersistenceStrategy
            {
                // Read-modify-write: fetches the full cursor config, copies it with only
                // dragPaint.color replaced, and stores the result, so cursor size, cursor color
                // and movePaint keep their stored values.
                override fun save(context:Context,color:Int) = CursorConfigPersister.set(context,CursorConfigPersister.get(context).let {config -> config.copy(dragPaint = config.dragPaint.copy(color = color))})
                // Returns the stored color as the picker's current value.
                override fun load(context:Context):Int = CursorConfigPersister.get(context).dragPaint.color
            })

            pref__move_color.setPersistenceStrategy(object:ColorPreference.PersistenceStrategy
            {
                // Same read-modify-write as the drag color, but it replaces movePaint.color.
                override fun save(context:Context,color:Int) = CursorConfigPersister.set(context,CursorConfigPersister.get(context).let {config -> config.copy(movePaint = config.movePaint.copy(color = color))})
                override fun load(context:Context):Int = CursorConfigPersister.get(context).movePaint.color
            })

            pref__gesture_playback_color.setPersistenceStrategy(object:ColorPreference.PersistenceStrategy
            {
                // Same pattern against the separate replay paint config, so the gesture playback
                // color is stored apart from the cursor settings.
                override fun save(context:Context,color:Int) = ReplayPaintConfigPersister.set(context,ReplayPaintConfigPersister.get(context).let {config -> config.copy(paint = config.paint.copy(color = color))})
                override fun load(context:Context):Int = ReplayPaintConfigPersister.get(context).paint.color
            })

            pref__cursor__color.setPersistenceStrategy(object:ColorPreference.PersistenceStrategy
            {
                // Cursor color sits at the top level of the cursor config, so one copy replaces it
                // and leaves both paints untouched.
                override fun save(context:Context,color:Int) = CursorConfigPersister.set(context,CursorConfigPersister.get(context).copy(cursorColor = color))
                override fun load(context:Context):Int = CursorConfigPersister.get(context).cursorColor
            })

            pref__drag_stroke_width.setPersistenceStrategy(object:SeekBarWithFeedbackPreference.PersistenceStrategy
            {
                // Seek bars supply save as a function-typed property rather than a method. The int
                // position becomes the paint's float stroke width, so 5 is stored as 5.0f.
                override val save = {context:Context,strokeWidth:Int ->
                    CursorConfigPersister.set(context,CursorConfigPersister.get(context).let {config -> config.copy(dragPaint = config.dragPaint.copy(strokeWidth = strokeWidth.toFloat()))})
                }
                // Instead of returning a value, load subscribes to the persister and hands back
                // that Closeable subscription. On each change it re-reads the config and passes
                // the width to onSaved, truncated by toInt, so a stored 2.7f shows as 2.
                override fun load(context:Context,onSaved:(Context,Int)->Unit):Closeable
                {
                    return CursorConfigPersister.listen(context)
                    {
                        // Reads through the context carried by the change event, not through the
                        // context given to load.
                        onSaved(it.context,CursorConfigPersister.get(it.context).dragPaint.strokeWidth.toInt())
                    }
                }
            })

            pref__move_stroke_width.setPersistenceStrategy(object:SeekBarWithFeedbackPreference.PersistenceStrategy
            {
                // Mirrors the drag width pair, but writes movePaint and leaves dragPaint as
                // stored.
                override val save = {context:Context,strokeWidth:Int ->
                    CursorConfigPersister.set(context,CursorConfigPersister.get(context).let {config -> config.copy(movePaint = config.movePaint.copy(strokeWidth = strokeWidth.toFloat()))})
                }
                override fun load(context:Context,onSaved:(Context,Int)->Unit):Closeable
                {
                    return CursorConfigPersister.listen(context)
                    {
                        onSaved(it.context,CursorConfigPersister.get(it.context).movePaint.strokeWidth.toInt())
                    }
                }
            })

            pref__gesture_playback_stroke_width.setPersistenceStrategy(object:SeekBarWithFeedbackPreference.PersistenceStrategy
            {
                // Writes the replay config's single paint, so the playback stroke width is kept
                // apart from both cursor paints.
                override val save = {context:Context,strokeWidth:Int ->
                    ReplayPaintConfigPersister.set(context,ReplayPaintConfigPersister.get(context).let {config -> config.copy(paint = config.paint.copy(strokeWidth = strokeWidth.toFloat()))})
                }
                override fun load(context:Context,onSaved:(Context,Int)->Unit):Closeable
                {
                    return ReplayPaintConfigPersister.listen(context)
                    {
                        onSaved(it.context,ReplayPaintConfigPersister.get(it.context).paint.strokeWidth.toInt())
                    }
                }
            })

            pref__floating_icon__size.setPersistenceStrategy(object:SeekBarWithFeedbackPreference.PersistenceStrategy
            {
                // The minimized size is a plain Int persister, so the seek bar value is saved and
                // read back with no conversion.
                override val save = {context:Context,size:Int ->
                    TrackpadMinimizedSizePersister.set(context,size)
                }
                override fun load(context:Context,onSaved:(Context,Int)->Unit):Closeable
                {
                    return TrackpadMinimizedSizePersister.listen(context)
                    {
                        onSaved(it.context,TrackpadMinimizedSizePersister.get(it.context))
                    }
                }
            })

            pref__cursor__size.setPersistenceStrategy(object:SeekBarWithFeedbackPreference.PersistenceStrategy
            {
                // Cursor size is wrapped in Cursor.LayoutParam on save and unwrapped through its
                // value property on load; cursorColor and both paints are carried over by the
                // copy.
                override val save = {context:Context,size:Int ->
                    CursorConfigPersister.set(context,CursorConfigPersister.get(context).copy(cursorSize = Cursor.LayoutParam(size)))
                }
                override fun load(context:Context,onSaved:(Context,Int)->Unit):Closeable
                {
                    return CursorConfigPersister.listen(context)
                    {
                        onSaved(it.context,CursorConfigPersister.get(it.context).cursorSize.value)
                    }
                }
            })

            pref__border__stroke_width.setPersistenceStrategy(object:SeekBarWithFeedbackPreference.PersistenceStrategy
            {
                // Border thickness, like the screen padding below, is a plain Int persister with
                // no conversion either way.
                override val save = {context:Context,size:Int ->
                    TrackpadBorderThicknessPersister.set(context,size)
                }
                override fun load(context:Context,onSaved:(Context,Int)->Unit):Closeable
                {
                    return TrackpadBorderThicknessPersister.listen(context)
                    {
                        onSaved(it.context,TrackpadBorderThicknessPersister.get(it.context))
                    }
                }
            })

            pref__border__screen_padding.setPersistenceStrategy(object:SeekBarWithFeedbackPreference.PersistenceStrategy
            {
                override val save = {context:Context,size:Int ->
                    TrackpadBorderScreenPaddingPersister.set(context,size)
                }
                override fun load(context:Context,onSaved:(Context,Int)->Unit):Closeable
                {
                    return TrackpadBorderScreenPaddingPersister.listen(context)
                    {
                        onSaved(it.context,TrackpadBorderScreenPaddingPersister.get(it.context))
                    }
                }
            })

            pref__border__corner_radii.setPersistenceStrategy(object:SeekBarWithFeedbackPreference.PersistenceStrategy
            {
                // One slider drives all eight corner radii: a position of 12 stores 12.0f as the x
                // and y radius of every corner, replacing any per-corner differences held before.
                override val save = {context:Context,radius:Int ->
                    val radiusFloat = radius.toFloat()
                    TrackpadCornerRadiiPersister.set(context,MaximizedTrackpadLayout.BorderRadiiConfig(
                        topLeftXCornerRadius = radiusFloat,
                        topLeftYCornerRadius = radiusFloat,
                        topRightXCornerRadius = radiusFloat,
                        topRightYCornerRadius = radiusFloat,
                        bottomLeftXCornerRadius = radiusFloat,
                        bottomLeftYCornerRadius = radiusFloat,
                        bottomRightXCornerRadius = radiusFloat,
                        bottomRightYCornerRadius = radiusFloat,
                    ))
                }
                override fun load(context:Context,onSaved:(Context,Int)->Unit):Closeable
                {
                    return TrackpadCornerRadiiPersister.listen(context)
                    {
                        // Only the top-left x radius is read back as the slider position, rounded
                        // to nearest, so 12.4f gives 12 and 12.6f gives 13; the other seven radii
                        // do not affect what the slider shows.
                        onSaved(it.context,TrackpadCornerRadiiPersister.get(it.context).topLeftXCornerRadius.roundToInt())
                    }
                }
            })
        }

        // Resolves the string resource to the preference key through the holder's context, then
        // casts to the reified type; a null result or a wrong class makes the cast throw instead
        // of yielding null.
        private inline fun <reified Pref:Preference> findPreference(@StringRes stringResId:Int):Pref
        {
            return fragment.findPreference<Preference>(context.getStringCompat(stringResId)) as Pref
        }

        override fun close()
        {
            // no implementation needed
        }
    }
}
