/*
 * Lets the user bind tap and drag gestures to actions and tune gesture sensitivities and timeouts,
 * storing every change through three persisters. onCreate builds a Created object, which inflates
 * the layout, installs the toolbar and gives the six spinners two shared adapters, then builds a
 * WidgetManager. Data moves both ways. A user edit makes a listener read the stored model, copy it
 * with one field changed and write it back. Any change in a persister makes a single callback
 * re-read all three models and push them into every spinner and seek bar. onDestroy clears the
 * held Created, and closing a Created closes its WidgetManager, which drops the persister
 * subscription.
 */
package com.github.aldano.touchpad.app.android.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.aldano.androidlib.core.activity.ActivityIntent
import com.github.aldano.androidlib.core.activity.ContextCompanionWithStart
import com.github.aldano.androidlib.core.getLayoutInflater
import com.github.aldano.androidlib.core.getStringCompat
import com.github.aldano.androidlib.seekbar.SeekBarWithFeedback
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.optional.SerializableOpt
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister.Model.Drag
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister.Model.Tap
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureSensitivitiesPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureTimeoutsPersister
import java.io.Closeable
import java.io.Serializable
import kotlinx.android.extensions.LayoutContainer
import kotlin.math.roundToInt

class ConfigureTrackpadBindingsActivity: AppCompatActivity()
{
    /**
     * Holds a Created only between onCreate and onDestroy and is empty otherwise. Every view
     * lookup and listener is reached through it.
     */
    private val created = RaiiProp<Created>(Opt.none())
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The value is set through a lambda that yields an Opt. Created is built after
        // super.onCreate because its constructor calls setContentView and setSupportActionBar on
        // this activity.
        created.value = {Opt.some(Created(this))}
    }

    override fun onDestroy()
    {
        // Cleared before super.onDestroy, so the Created and its WidgetManager are released while
        // the activity is still running its own destroy callback.
        created.value = {Opt.none()}
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            // The toolbar's up arrow finishes this screen and opens the settings activity with
            // AppSettings params. Returning true marks the event as handled, so the base class
            // does not act on it too.
            android.R.id.home ->
            {
                // navigate up to the settings activity
                finish()
                SettingsActivity.start(this,SettingsActivity.Params.AppSettings())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The companion extends the library's start helper with ActivityIntent.FACTORY and
     * Serializable params. contextClass gives it this activity's class.
     */
    companion object:ContextCompanionWithStart<ConfigureTrackpadBindingsActivity,Serializable>(ActivityIntent.FACTORY)
    {
        override val contextClass get() = ConfigureTrackpadBindingsActivity::class.java
    }

    /**
     * Owns the view state of one onCreate to onDestroy lifetime. Property order matters: layout
     * must be inflated first, because the adapters and WidgetManager look up views in
     * layout.containerView. widgetManager is assigned last, after the content view is set and
     * every spinner has its adapter.
     */
    private class Created(
        val activity:ConfigureTrackpadBindingsActivity):Closeable
    {
        // Inflated with the activity's content frame as parent but not attached to it. The init
        // block below is what makes it the activity's content.
        val layout = Layout(activity.findViewById(android.R.id.content))
        // One adapter instance serves all three tap spinners. Its items live in the companion's
        // fixed list, so it holds no per-spinner state.
        private val tapSpinnerAdapter = TapGestureSpinnerAdapter(this)
        private val dragSpinnerAdapter = DragGestureSpinnerAdapter(this)
        private val widgetManager:WidgetManager

        init
        {
            // initialize the views
            activity.setContentView(layout.containerView)
            activity.setSupportActionBar(layout.containerView.findViewById(R.id.detail_toolbar))
            // The !! relies on setSupportActionBar on the line above having just installed the
            // toolbar as the action bar.
            activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

            // initialize adapters
            layout.containerView.findViewById<Spinner>(R.id.spinner__tap).adapter = this.tapSpinnerAdapter
            layout.containerView.findViewById<Spinner>(R.id.spinner__double_tap).adapter = this.tapSpinnerAdapter
            layout.containerView.findViewById<Spinner>(R.id.spinner__long_tap).adapter = this.tapSpinnerAdapter

            // The three drag spinners likewise share one DragGestureSpinnerAdapter.
            layout.containerView.findViewById<Spinner>(R.id.spinner__tap_drag).adapter = this.dragSpinnerAdapter
            layout.containerView.findViewById<Spinner>(R.id.spinner__double_tap_drag).adapter = this.dragSpinnerAdapter
            layout.containerView.findViewById<Spinner>(R.id.spinner__long_tap_drag).adapter = this.dragSpinnerAdapter

            // listen to events
            widgetManager = WidgetManager(this)
        }

        // Closing only needs to close the WidgetManager, which in turn releases the persister
        // subscription.
        override fun close()
        {
            widgetManager.close()
        }
    }

    /**
     * Binds widgets to persisted settings in both directions. The three listener objects are each
     * shared by several widgets and tell them apart by comparing the source against each view
     * looked up by id. An unrecognised source throws IllegalArgumentException.
     */
    private class WidgetManager(val created:Created):Closeable
    {
        // Shared by the four sensitivity seek bars. The stored float is progress divided by 100,
        // so progress 150 is stored as 1.5f. The refresh callback multiplies by 100 and rounds to
        // get back to progress.
        private val sensitivitySeekBarListener = object:SeekBarWithFeedback.Listener
        {
            override fun onProgressChanged(source:SeekBarWithFeedback,progress:Int,fromUser:Boolean)
            {
                // Changes not made by the user are skipped, such as the progress values set by
                // trackpadProfileListener. Without this, refreshing the widgets would write the
                // same values straight back to the persister.
                if (!fromUser) return
                // The current stored sensitivities are read first and only one field is replaced
                // with copy, so the other three keep their persisted values.
                val sensitivities = TrackpadGestureSensitivitiesPersister.get(created.activity)
                val newSensitivities = when
                {
                    source == created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__move_sensitivity)
                    ->
                    {
                        // Reads source.progress.value rather than the progress parameter. Both
                        // describe the same seek bar.
                        sensitivities.copy(
                            moveSensitivity = source.progress.value.toFloat()/100f)
                    }
                    source == created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__drag_sensitivity)
                    ->
                    {
                        sensitivities.copy(
                            dragSensitivity = source.progress.value.toFloat()/100f)
                    }
                    source == created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__zoom_sensitivity)
                    ->
                    {
                        sensitivities.copy(
                            pinchZoomSensitivity = source.progress.value.toFloat()/100f)
                    }
                    source == created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__rotate_sensitivity)
                    ->
                    {
                        sensitivities.copy(
                            pinchRotateSensitivity = source.progress.value.toFloat()/100f)
                    }
                    else -> throw IllegalArgumentException("unknown source")
                }
                TrackpadGestureSensitivitiesPersister.set(created.activity,newSensitivities)
            }
        }

        // Shared by the two timeout seek bars. Progress is stored unscaled as a Long (progress 400
        // becomes 400L), and the refresh narrows it back with toInt.
        private val timeoutSeekBarListener = object:SeekBarWithFeedback.Listener
        {
            override fun onProgressChanged(
                source:SeekBarWithFeedback,
                progress:Int,
                fromUser:Boolean)
            {
                // Same guard as the sensitivity listener: only user drags are persisted.
                if (!fromUser) return
                val timeouts = TrackpadGestureTimeoutsPersister.get(created.activity)
                val newTimeouts = when
                {
                    source == created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__long_press_timeout)
                    ->
                    {
                        timeouts.copy(
                            longPressTimeout = source.progress.value.toLong())
                    }
                    source == created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__double_tap_timeout)
                    ->
                    {
                        timeouts.copy(
                            doubleTapTimeout = source.progress.value.toLong())
                    }
                    else -> throw IllegalArgumentException("unknown source")
                }
                TrackpadGestureTimeoutsPersister.set(created.activity,newTimeouts)
            }
        }

        // Shared by all six spinners. The branch chosen by which spinner fired decides which
        // binding field is replaced and which adapter's ListItem type the selected item is cast
        // to.
        private val adapterViewOnItemSelectedListener = object:AdapterView.OnItemSelectedListener
        {
            override fun onNothingSelected(parent:AdapterView<*>?)
            {
                throw UnsupportedOperationException("not implemented as it should not happen")
            }

            // The ListItem's Opt is turned into a SerializableOpt through its nullable opt value
            // for storage. The refresh callback reverses this with Opt.of.
            override fun onItemSelected(parent:AdapterView<*>?,view:View?,position:Int,id:Long)
            {
                val bindings = TrackpadGestureBindingsPersister.get(created.activity)
                // The framework passes the spinner as parent, so the !! expects it to be present.
                // Each branch compares it with a spinner looked up by id.
                val newBindings = when (parent!!)
                {
                    created.layout.containerView.findViewById<Spinner>(R.id.spinner__tap) ->
                        bindings.copy(
                            tapAction = SerializableOpt.of((parent.selectedItem as TapGestureSpinnerAdapter.ListItem).machineValue.opt))
                    created.layout.containerView.findViewById<Spinner>(R.id.spinner__double_tap) ->
                        bindings.copy(
                            doubleTapAction = SerializableOpt.of((parent.selectedItem as TapGestureSpinnerAdapter.ListItem).machineValue.opt))
                    created.layout.containerView.findViewById<Spinner>(R.id.spinner__long_tap) ->
                        bindings.copy(
                            longTapAction = SerializableOpt.of((parent.selectedItem as TapGestureSpinnerAdapter.ListItem).machineValue.opt))
                    // The plain tap-drag spinner maps to the dragAction field, and its two
                    // siblings map to the doubleTap and longTap drag fields.
                    created.layout.containerView.findViewById<Spinner>(R.id.spinner__tap_drag) ->
                        bindings.copy(
                            dragAction = SerializableOpt.of((parent.selectedItem as DragGestureSpinnerAdapter.ListItem).machineValue.opt))
                    created.layout.containerView.findViewById<Spinner>(R.id.spinner__double_tap_drag) ->
                        bindings.copy(
                            doubleTapDragAction = SerializableOpt.of((parent.selectedItem as DragGestureSpinnerAdapter.ListItem).machineValue.opt))
                    created.layout.containerView.findViewById<Spinner>(R.id.spinner__long_tap_drag) ->
                        bindings.copy(
                            longTapDragAction = SerializableOpt.of((parent.selectedItem as DragGestureSpinnerAdapter.ListItem).machineValue.opt))
                    else -> throw IllegalArgumentException("unknown source")
                }
                TrackpadGestureBindingsPersister.set(created.activity,newBindings)
            }
        }

        // Subscribes once to all three persisters. Whichever one changes, the callback re-reads
        // all of them and pushes every value into the widgets. The returned Closeable is the only
        // handle for unsubscribing, and close() below uses it.
        val trackpadProfileListener:Closeable = listOf(
            TrackpadGestureBindingsPersister,
            TrackpadGestureSensitivitiesPersister,
            TrackpadGestureTimeoutsPersister).listen()
        {
            // All three models are read fresh on every call, so the widgets always show the
            // persisted state rather than any cached copy.
            val bindings = TrackpadGestureBindingsPersister.get(created.activity)
            val sensitivities = TrackpadGestureSensitivitiesPersister.get(created.activity)
            val timeouts = TrackpadGestureTimeoutsPersister.get(created.activity)

            // show persisted settings in spinners and seek bars
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__tap).setSelection(
                TapGestureSpinnerAdapter.getPosition(
                    Opt.of(bindings.tapAction.opt))
            )
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__double_tap).setSelection(
                TapGestureSpinnerAdapter.getPosition(
                    Opt.of(bindings.doubleTapAction.opt))
            )
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__long_tap).setSelection(
                TapGestureSpinnerAdapter.getPosition(
                    Opt.of(bindings.longTapAction.opt))
            )
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__tap_drag).setSelection(
                DragGestureSpinnerAdapter.getPosition(
                    Opt.of(bindings.dragAction.opt))
            )
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__double_tap_drag).setSelection(
                DragGestureSpinnerAdapter.getPosition(
                    Opt.of(bindings.doubleTapDragAction.opt))
            )
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__long_tap_drag).setSelection(
                DragGestureSpinnerAdapter.getPosition(
                    Opt.of(bindings.longTapDragAction.opt))
            )
            // Sensitivities are turned back into seek bar progress by multiplying by 100 and
            // rounding, e.g. 0.333f gives 33.3, which rounds to 33. The sensitivity listener
            // reverses this on user input.
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__move_sensitivity).progress.value = (sensitivities.moveSensitivity*100f).roundToInt()
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__drag_sensitivity).progress.value = (sensitivities.dragSensitivity*100f).roundToInt()
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__zoom_sensitivity).progress.value = (sensitivities.pinchZoomSensitivity*100f).roundToInt()
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__rotate_sensitivity).progress.value = (sensitivities.pinchRotateSensitivity*100f).roundToInt()
            // Timeouts are narrowed from Long to Int for the seek bar. Because this is not a user
            // change, the timeout listener ignores it.
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__long_press_timeout).progress.value = timeouts.longPressTimeout.toInt()
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__double_tap_timeout).progress.value = timeouts.doubleTapTimeout.toInt()
        }

        // Property initializers run in declaration order before this block, so the persister
        // subscription is already registered when these widget listeners are attached.
        init
        {
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__move_sensitivity).listener = sensitivitySeekBarListener
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__drag_sensitivity).listener = sensitivitySeekBarListener
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__zoom_sensitivity).listener = sensitivitySeekBarListener
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__rotate_sensitivity).listener = sensitivitySeekBarListener
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__long_press_timeout).listener = timeoutSeekBarListener
            created.layout.containerView.findViewById<SeekBarWithFeedback>(R.id.seekbar__double_tap_timeout).listener = timeoutSeekBarListener
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__tap).onItemSelectedListener = adapterViewOnItemSelectedListener
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__double_tap).onItemSelectedListener = adapterViewOnItemSelectedListener
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__long_tap).onItemSelectedListener = adapterViewOnItemSelectedListener
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__tap_drag).onItemSelectedListener = adapterViewOnItemSelectedListener
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__double_tap_drag).onItemSelectedListener = adapterViewOnItemSelectedListener
            created.layout.containerView.findViewById<Spinner>(R.id.spinner__long_tap_drag).onItemSelectedListener = adapterViewOnItemSelectedListener
        }

        // Only the persister subscription is released. The widget listeners stay set on views that
        // belong to the destroyed layout.
        override fun close()
        {
            trackpadProfileListener.close()
        }
    }

    /**
     * Lists the tap actions from the fixed companion data. Item ids are just positions. The
     * created field is used only to reach the activity for inflating rows.
     */
    private class TapGestureSpinnerAdapter(val created:Created):BaseAdapter()
    {
        private val context = created.activity

        override fun getView(position:Int,convertView:View?,parent:ViewGroup):View
        {
            val item = getItem(position)
            // Recycled rows are rebound rather than re-inflated. simple_list_item_1 supplies the
            // text1 TextView that ListItem.bind writes into.
            val cv = convertView ?: context.layoutInflater.inflate(android.R.layout.simple_list_item_1,parent,false)
            item.bind(cv)
            return cv
        }

        override fun getItem(position:Int):ListItem
        {
            return data[position]
        }

        override fun getCount():Int
        {
            return data.count()
        }

        override fun getItemId(position:Int):Long
        {
            return position.toLong()
        }

        /**
         * Pairs a label string resource with the Tap to store. An empty Opt means no action.
         */
        data class ListItem(val humanReadableStringResId:Int,val machineValue:Opt<Tap>)
        {
            /**
             * Resolves the label through the view's own context each time a row is bound.
             */
            fun bind(view:View)
            {
                view.findViewById<TextView>(android.R.id.text1).text = view.context.getStringCompat(humanReadableStringResId)
            }
        }

        companion object
        {
            val listItemNoAction = ListItem(
                R.string.activity__configure_trackpad_bindings__spinner_item__no_action,
                Opt.of())
            val listItemClick = ListItem(
                R.string.activity__configure_trackpad_bindings__tap_spinner_item__click,
                Opt.of(Tap.Click()))
            val listItemLongClick = ListItem(
                R.string.activity__configure_trackpad_bindings__tap_spinner_item__long_click,
                Opt.of(Tap.LongClick()))
            val listItemMinimizeTrackpad = ListItem(
                R.string.activity__configure_trackpad_bindings__tap_spinner_item__minimize_trackpad,
                Opt.of(Tap.MinimizeTrackpad()))
            // The list order fixes spinner positions: 0 is no action, 1 is click, 2 is long click
            // and 3 is minimize trackpad.
            val data = listOf(listItemNoAction,listItemClick,listItemLongClick,listItemMinimizeTrackpad)
            // Maps a stored Tap to its position by the identity of the matching item, e.g.
            // Opt.some(Tap.LongClick()) gives 2. The when has no else, so it compiles only while
            // these three cases cover every Tap, and a new Tap type needs a new item here as well.
            fun getPosition(item:Opt<Tap>):Int =
                when (item)
                {
                    is Opt.None -> data.indexOfFirst {it === listItemNoAction}
                    is Opt.Some -> when (item.opt)
                    {
                        is Tap.Click -> data.indexOfFirst {it === listItemClick}
                        is Tap.LongClick -> data.indexOfFirst {it === listItemLongClick}
                        is Tap.MinimizeTrackpad -> data.indexOfFirst {it === listItemMinimizeTrackpad}
                    }
                }
        }
    }

    /**
     * Same structure as the tap adapter, but for Drag actions. Its items are shared by the three
     * drag spinners.
     */
    private class DragGestureSpinnerAdapter(val created:Created):BaseAdapter()
    {
        private val context = created.activity

        override fun getView(position:Int,convertView:View?,parent:ViewGroup):View
        {
            val item = getItem(position)
            // Reuses convertView when given one, otherwise inflates a single-line row without
            // attaching it to the parent.
            val cv = convertView ?: context.layoutInflater.inflate(android.R.layout.simple_list_item_1,parent,false)
            item.bind(cv)
            return cv
        }

        override fun getItem(position:Int):ListItem
        {
            return data[position]
        }

        override fun getCount():Int
        {
            return data.count()
        }

        override fun getItemId(position:Int):Long
        {
            return position.toLong()
        }

        /**
         * Pairs a label resource with the Drag to store. An empty Opt means the gesture does
         * nothing.
         */
        data class ListItem(val humanReadableStringResId:Int,val machineValue:Opt<Drag>)
        {
            fun bind(view:View)
            {
                view.findViewById<TextView>(android.R.id.text1).text = view.context.getStringCompat(humanReadableStringResId)
            }
        }

        companion object
        {
            val listItemNoAction = ListItem(
                R.string.activity__configure_trackpad_bindings__spinner_item__no_action,
                Opt.of())
            val listItemMove = ListItem(
                R.string.activity__configure_trackpad_bindings__drag_spinner_item__move,
                Opt.of(Drag.Move()))
            // The item labelled drag stores Drag.Gesture, not a type named Drag.
            val listItemDrag = ListItem(
                R.string.activity__configure_trackpad_bindings__drag_spinner_item__drag,
                Opt.of(Drag.Gesture()))
            val listItemPinch = ListItem(
                R.string.activity__configure_trackpad_bindings__drag_spinner_item__pinch,
                Opt.of(Drag.Pinch()))
            // Positions are 0 for no action, 1 for move, 2 for drag (Drag.Gesture) and 3 for
            // pinch.
            val data = listOf(listItemNoAction,listItemMove,listItemDrag,listItemPinch)
            // The inverse of selection, e.g. Opt.some(Drag.Pinch()) gives 3 and an empty Opt gives
            // 0. Like the tap version, it needs a case for every Drag type.
            fun getPosition(item:Opt<Drag>):Int =
                when (item)
                {
                    is Opt.None -> data.indexOfFirst {it === listItemNoAction}
                    is Opt.Some -> when (item.opt)
                    {
                        is Drag.Move -> data.indexOfFirst {it === listItemMove}
                        is Drag.Gesture -> data.indexOfFirst {it === listItemDrag}
                        is Drag.Pinch -> data.indexOfFirst {it === listItemPinch}
                    }
                }
        }
    }

    /**
     * Wraps the inflated screen as a LayoutContainer. parent only supplies the context and layout
     * params, because inflation does not attach to it.
     */
    private class Layout(
        val parent:ViewGroup):LayoutContainer
    {
        override val containerView:View =
            parent.context.getLayoutInflater()
            .inflate(
                R.layout.activity__configure_trackpad,
                parent,
                false)
    }
}
