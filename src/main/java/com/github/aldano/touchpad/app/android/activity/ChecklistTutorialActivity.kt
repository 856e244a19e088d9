/*
 * Drives a step-by-step checklist that teaches the trackpad: legal acceptance, turning the
 * trackpad on, showing, moving and dismissing the cursor, clicking, long clicking and finishing.
 * Each step's progress is stored in persisters; listeners on those persisters, on
 * AppService.isBound and on Cursor.isShowing redraw the checkboxes, section enablement and buttons
 * whenever any source changes. Cursor and button events write new progress back, which fires the
 * listeners again. All subscriptions are made in the Created constructor and pushed onto one
 * stack, which is emptied and closed when the activity is destroyed. While the tutorial is not
 * completed, the trackpad is limited to a drag-to-move gesture until the dismiss step is learned.
 */
package com.github.aldano.touchpad.app.android.activity

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView

import com.github.aldano.androidlib.cannotopenlinkdialog.CannotOpenLinkActivity
import com.github.aldano.androidlib.core.DoLog
import com.github.aldano.androidlib.core.activity.ActivityIntent
import com.github.aldano.androidlib.core.activity.ContextCompanionWithStart
import com.github.aldano.androidlib.core.descendants
import com.github.aldano.androidlib.core.getDrawableCompat
import com.github.aldano.androidlib.core.layoutInflater
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.optional.SerializableOpt
import com.github.aldano.lib.prop.DataProp
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.Links
import com.github.aldano.touchpad.app.android.persist.LegalStuffAcceptedPersister
import com.github.aldano.touchpad.app.android.persist.ServiceEnabledPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureBindingsPersister
import com.github.aldano.touchpad.app.android.persist.TrackpadGestureSensitivitiesPersister
import com.github.aldano.touchpad.app.android.persist.TutorialCompletedPersister
import com.github.aldano.touchpad.app.android.persist.TutorialProgressPersister
import com.github.aldano.touchpad.app.android.service.AppService
import com.github.aldano.touchpad.app.android.service.Cursor
import com.github.aldano.touchpad.app.android.service.Trackpad

import java.io.Closeable
import java.io.Serializable
import java.util.Stack
import java.util.concurrent.Executor

import kotlinx.android.extensions.LayoutContainer

/**
 * The activity only manages lifecycle and the resumed counter; all view wiring and subscriptions
 * live in Created, which exists between onCreate and onDestroy.
 */
class ChecklistTutorialActivity:AppCompatActivity(),DoLog
{
    // Starts empty so nothing is wired before onCreate has set the content view's parent up.
    private val created = RaiiProp<Created>(Opt.none())

    override fun onCreate(savedInstanceState:Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The property receives a factory lambda, not a ready instance, and Created builds the
        // whole UI and all subscriptions in its constructor.
        created.value = {Opt.of(Created(this@ChecklistTutorialActivity))}
    }

    override fun onDestroy()
    {
        // Created.close is not called anywhere else in this class, so closing this property is the
        // path by which the persister and cursor listeners get unregistered. It runs before
        // super.onDestroy.
        created.close()
        super.onDestroy()
    }

    override fun onResume()
    {
        super.onResume()
        // Paired with the decrement in onPause, so the shared counter is above zero exactly while
        // some instance of this activity is between onResume and onPause.
        ChecklistTutorialActivity.resumedCount.value++
        if(TutorialCompletedPersister[this])
        {
            // Returning to this screen after the tutorial was marked completed, for example from
            // another task, closes it at once instead of showing a finished checklist.
            finish()
        }
    }

    override fun onPause()
    {
        // Decremented before super.onPause, mirroring the increment that happens after
        // super.onResume.
        ChecklistTutorialActivity.resumedCount.value--
        super.onPause()
    }

    // Inflates the checklist layout against the given parent so layout params resolve, but with
    // attachToRoot false; the caller attaches it with setContentView.
    class Layout(parent:ViewGroup):LayoutContainer
    {
        override val containerView = parent.context.layoutInflater.inflate(R.layout.activity__checklist_tutorial,parent,false)
    }

    // Owns every listener registered for one activity instance; the constructor registers them in
    // order and close releases them in reverse order.
    class Created(
        val activity:ChecklistTutorialActivity):Closeable
    {
        // Every registration that must be undone is pushed here; a Stack is used so close can pop
        // them last-in first-out.
        private val thingsToClose = Stack<Closeable>()

        // Assigned in the first init block; every later listener reads views through it, so that
        // block must stay first.
        lateinit var layout:Layout

        // runs the given commands on the ui thread once the first layout pass is done
        private val runThingsAfterLayoutOnUiThread:Executor

        init
        {
            // initialize layout
            run()
            {
                // android.R.id.content is only used as the parent for inflation here; the inflated
                // view replaces the content through setContentView below.
                val container = activity.findViewById<ViewGroup>(android.R.id.content)
                layout = Layout(container)
                activity.setContentView(layout.containerView)
            }
            // Built after the layout exists because the executor receives this Created instance
            // and smoothlyScrollTo depends on it.
            runThingsAfterLayoutOnUiThread = RunThingsAfterLayoutExecutor(this)

            // restrict trackpad gestures while the tutorial is not completed
            thingsToClose.add(listOf(TutorialCompletedPersister,TutorialProgressPersister).listen()
            {
                // Once the tutorial is completed, this listener stops touching the gesture
                // settings, so whatever bindings were last written stay in place.
                if(!TutorialCompletedPersister[activity])
                {
                    // once the user has learned to dismiss the cursor, the default gestures are used again
                    val (newBindings,newSensitivities) = if(TutorialProgressPersister[activity].userLearnedToDismiss)
                    {
                        // Reached as soon as the dismiss step is learned. This puts back the
                        // defaults that the restricted branch below replaced, so the user leaves
                        // the tutorial with normal gestures.
                        TrackpadGestureBindingsPersister.defaultValue to TrackpadGestureSensitivitiesPersister.defaultValue
                    }
                    else
                    {
                        // only allow drag cursor gesture to move the mouse during the tutorial
                        TrackpadGestureBindingsPersister.Model(
                            SerializableOpt.none(),
                            SerializableOpt.none(),
                            SerializableOpt.none(),
                            SerializableOpt.some(TrackpadGestureBindingsPersister.Model.Drag.Move()),
                            SerializableOpt.none(),
                            SerializableOpt.none()) to
                            TrackpadGestureSensitivitiesPersister.Model(0.6f,0.0f,0.0f,0.0f)
                    }
                    // Only the bindings are compared; when they already match, neither persister
                    // is written, so repeated progress updates do not keep rewriting settings. The
                    // sensitivities are written only together with a change in bindings.
                    if(newBindings != TrackpadGestureBindingsPersister[activity])
                    {
                        TrackpadGestureBindingsPersister[activity] = newBindings
                        TrackpadGestureSensitivitiesPersister[activity] = newSensitivities
                    }
                }
            })

            // replace html image tags with corresponding drawables
            run()
            {
                // Used with Html.fromHtml so that img tags in the layout's strings are shown as
                // app drawables.
                val getter = object:Html.ImageGetter
                {
                    override fun getDrawable(source:String):Drawable?
                    {
                        // Matching is by substring on the img source. The order matters: a source
                        // "unlockedmouseicon" also contains "lockedmouseicon", so the unlocked
                        // case must be tested first or it would get the locked icon.
                        val resId = when
                        {
                            source.contains("unlockedmouseicon") -> R.drawable.unlocked_mouse_icon
                            source.contains("lockedmouseicon") -> R.drawable.locked_mouse_icon
                            source.contains("cursor") -> R.drawable.ic_baseline_radio_button_checked_24px
                            else -> return null
                        }
                        // Html only draws an image drawable that has bounds, so the bounds are set
                        // to the drawable's intrinsic width and height. Any source not matched
                        // above returns null instead.
                        return activity.getDrawableCompat(resId).apply{setBounds(0,0,intrinsicWidth,intrinsicHeight)}
                    }
                }
                // Walks every TextView under the content view, which includes Buttons and
                // CheckBoxes because they extend TextView, and reparses its current text as HTML.
                // The text is converted to a plain string first, so existing spans are replaced by
                // what the markup yields.
                activity.findViewById<View>(android.R.id.content)!!
                    .descendants
                    .filterIsInstance<TextView>()
                    .forEach()
                    {textView ->
                        textView.text = Html.fromHtml(textView.text.toString(),0,getter,null)
                    }
            }

            // set layout to support action bar
            activity.setSupportActionBar(layout.containerView.findViewById(R.id.detail_toolbar))

            // set on click listeners
            layout.containerView.findViewById<Button>(R.id.watch_youtube_video).setOnClickListener(object:View.OnClickListener
            {
                override fun onClick(view:View?)
                {
                    // The trailing lambda supplies the error text that is used when the link
                    // cannot be opened.
                    CannotOpenLinkActivity.tryOpenLink(
                        activity,
                        Links.youtube(activity))
                    {context -> context.getString(R.string.error_message__cannot_open_youtube)}
                }
            })
            layout.containerView.findViewById<TextView>(R.id.button__privacy_policy).setOnClickListener(object:View.OnClickListener
            {
                override fun onClick(view:View?)
                {
                    CannotOpenLinkActivity.tryOpenLink(
                        activity,
                        Links.privacyPolicy(activity))
                    {context -> context.getString(R.string.error_message__cannot_open_url_of_privacy_policy)}
                }
            })

            // initialize legal view checker thingy
            thingsToClose.add(listOf(LegalStuffAcceptedPersister).listen()
            {
                // The telemetry checkbox mirrors acceptance, and the accept button is the only way
                // to set it from this screen.
                val legalAccepted = LegalStuffAcceptedPersister[activity]

                // set telemetry checkbox checked if legal stuff has been accepted
                if(!layout.containerView.findViewById<CheckBox>(R.id.checkbox__telemetry).isChecked && legalAccepted)
                {
                    // The scroll and the check only happen on the transition from unchecked to
                    // accepted, so later notifications with acceptance unchanged do not scroll the
                    // view again. Nothing here ever unchecks the box.
                    layout.containerView.findViewById<NestedScrollView>(R.id.nested_scrollview)
                        .smoothlyScrollTo(layout.containerView.findViewById<LinearLayout>(R.id.layout__telemetry))
                    layout.containerView.findViewById<CheckBox>(R.id.checkbox__telemetry).isChecked = legalAccepted
                }

                // set telemetry checkbox/accept button enabled depending on whether legal stuff has been accepted
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__telemetry).isEnabled = legalAccepted
                // Once accepted, the accept button is disabled, so the write in its click handler
                // happens at most once per visible state.
                layout.containerView.findViewById<Button>(R.id.button__accept).isEnabled = !legalAccepted
            })
            // Writing the persister is all the handler does; the listener above reacts to that
            // write and updates the views.
            layout.containerView.findViewById<Button>(R.id.button__accept).setOnClickListener()
            {view ->
                LegalStuffAcceptedPersister[view.context] = true
            }

            // initialize openTrackpad view checker thingy
            thingsToClose.add(listOf(LegalStuffAcceptedPersister,ServiceEnabledPersister,AppService.isBound).listen()
            {
                // Setting the section's enabled state also sets each of its descendant views, so
                // the whole step stays greyed out until legal terms are accepted.
                layout.containerView.findViewById<LinearLayout>(R.id.layout__turn_on_trackpad).areDescendantsEnabled =
                    LegalStuffAcceptedPersister[activity]

                // The trackpad counts as on only when the service is both enabled in settings and
                // currently bound; either alone leaves the step unchecked.
                val isChecked = ServiceEnabledPersister[activity] && AppService.isBound[activity]

                // set openTrackpadCheckbox checked if trackpad is turned on
                if(!layout.containerView.findViewById<CheckBox>(R.id.checkbox__turn_on_trackpad).isChecked && isChecked)
                {
                    layout.containerView.findViewById<NestedScrollView>(R.id.nested_scrollview)
                        .smoothlyScrollTo(layout.containerView.findViewById<LinearLayout>(R.id.layout__turn_on_trackpad))
                }
                // Unlike the telemetry step, this checkbox is also set back to false when the
                // service stops or unbinds.
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__turn_on_trackpad).isChecked = isChecked

                // update openTrackpadCheckbox/Button appearance
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__turn_on_trackpad).isEnabled = isChecked
                // Reads the section state that was written a few lines above, so this must stay
                // after that assignment. The button works only while the section is enabled and
                // the trackpad is still off.
                layout.containerView.findViewById<Button>(R.id.button__turn_on_trackpad).isEnabled =
                    layout.containerView.findViewById<LinearLayout>(R.id.layout__turn_on_trackpad).areDescendantsEnabled && !isChecked
            })
            // Asks the service to toggle; the checkbox then follows through the persister and
            // isBound listeners, not from this click.
            layout.containerView.findViewById<Button>(R.id.button__turn_on_trackpad).setOnClickListener()
            {view ->
                AppService.start(view.context,AppService.Params.ToggleTrackpad())
            }

            // update learned to show
            thingsToClose.add(listOf(Cursor.isShowing).listen()
            {
                // Any time the cursor appears, the open-trackpad step is recorded, whatever the
                // other steps' state. The flag is never cleared here.
                if(Cursor.isShowing.value)
                {
                    TutorialProgressPersister[activity] =
                        TutorialProgressPersister[activity].copy(userLearnedToOpenTrackpad = true)
                }
            })

            // initialize showCursor view checker thingy
            thingsToClose.add(listOf(LegalStuffAcceptedPersister,TutorialProgressPersister,ServiceEnabledPersister,AppService.isBound).listen()
            {
                // The show-cursor step is usable once legal terms are accepted and the service is
                // enabled and bound; it does not depend on any learned flag.
                layout.containerView.findViewById<LinearLayout>(R.id.layout__show_cursor).areDescendantsEnabled =
                    LegalStuffAcceptedPersister[activity] &&
                        ServiceEnabledPersister[activity] &&
                        AppService.isBound[activity]

                // Checked state comes from stored progress rather than from Cursor.isShowing, so
                // the step stays ticked after the cursor is hidden again.
                val isChecked = TutorialProgressPersister[activity].userLearnedToOpenTrackpad

                // set showCursorCheckbox checked if trackpad is opened
                if(!layout.containerView.findViewById<CheckBox>(R.id.checkbox__show_cursor).isChecked && isChecked)
                {
                    layout.containerView.findViewById<NestedScrollView>(R.id.nested_scrollview)
                        .smoothlyScrollTo(layout.containerView.findViewById<LinearLayout>(R.id.layout__show_cursor))
                }
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__show_cursor).isChecked = isChecked

                // update showCursorCheckbox/Button appearance
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__show_cursor).isEnabled = isChecked
            })

            // update learned to move if the cursor moves
            val cursorListener1 = object:Trackpad.CursorController.Listener
            {
                override fun onMoveStart()
                {
                    // Rewrites progress on every move start, even when userLearnedToMove is
                    // already true.
                    TutorialProgressPersister[activity] =
                        TutorialProgressPersister[activity].copy(userLearnedToMove = true)
                }
            }
            // Cursor.listeners is a shared registry outside this activity, so the listener must be
            // removed on close or it would keep this activity reachable and keep writing progress
            // after destruction.
            Cursor.listeners.add(cursorListener1)
            thingsToClose.add(object:Closeable
            {
                override fun close()
                {
                    Cursor.listeners.remove(cursorListener1)
                }
            })

            // initialize moveCursor view checker thingy
            thingsToClose.add(listOf(LegalStuffAcceptedPersister,TutorialProgressPersister,ServiceEnabledPersister,AppService.isBound).listen()
            {
                // Each later section also needs the previous learned flag, so the steps unlock
                // strictly in order: here moving requires that the trackpad was opened.
                layout.containerView.findViewById<LinearLayout>(R.id.layout__move_cursor).areDescendantsEnabled =
                    LegalStuffAcceptedPersister[activity] &&
                        ServiceEnabledPersister[activity] &&
                        AppService.isBound[activity] &&
                        TutorialProgressPersister[activity].userLearnedToOpenTrackpad

                // Ticked from stored progress that the onMoveStart listeners set, so it survives
                // leaving and reopening the screen.
                val isChecked = TutorialProgressPersister[activity].userLearnedToMove

                // set moveCursorCheckbox checked if cursor moves
                if(!layout.containerView.findViewById<CheckBox>(R.id.checkbox__move_cursor).isChecked && isChecked)
                {
                    layout.containerView.findViewById<NestedScrollView>(R.id.nested_scrollview)
                        .smoothlyScrollTo(layout.containerView.findViewById<LinearLayout>(R.id.layout__move_cursor))
                }
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__move_cursor).isChecked = isChecked

                // update moveCursorCheckbox/Button appearance
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__move_cursor).isEnabled = isChecked
            })

            // update learned to move if the cursor moves
            val cursorListener2 = object:Trackpad.CursorController.Listener
            {
                override fun onMoveStart()
                {
                    TutorialProgressPersister[activity] =
                        TutorialProgressPersister[activity].copy(userLearnedToMove = true)
                }
            }
            // Registered and removed the same way as the first cursor listener.
            Cursor.listeners.add(cursorListener2)
            thingsToClose.add(object:Closeable
            {
                override fun close()
                {
                    Cursor.listeners.remove(cursorListener2)
                }
            })

            // fill the dismiss progress bar while the cursor is moved down
            val dismissProgressListener = ChecklistTutorialActivityCursorListener(this)
            // The listener receives this Created, so it can reach the layout; it is unregistered
            // with the other closeables.
            Cursor.listeners.add(dismissProgressListener)
            // Uses the Closeable SAM conversion instead of the anonymous objects above; the effect
            // on close is the same.
            thingsToClose.add(Closeable {Cursor.listeners.remove(dismissProgressListener)})

            // update learned to dismiss if the cursor is dismissed
            thingsToClose.add(listOf(Cursor.isShowing).listen()
            {
                // Hiding the cursor only counts once moving has been learned, so dismissing the
                // cursor before the move step does not complete the dismiss step. Setting this
                // flag also makes the first listener restore the default gestures.
                if(!Cursor.isShowing.value && TutorialProgressPersister[activity].userLearnedToMove)
                {
                    TutorialProgressPersister[activity] = TutorialProgressPersister[activity].copy(userLearnedToDismiss = true)
                }
            })

            // initialize dismissCursor view checker thingy
            thingsToClose.add(listOf(LegalStuffAcceptedPersister,TutorialProgressPersister,ServiceEnabledPersister,AppService.isBound).listen()
            {
                // Dismissing unlocks only after both moving and opening the trackpad have been
                // learned.
                layout.containerView.findViewById<LinearLayout>(R.id.layout__dismiss_cursor).areDescendantsEnabled =
                    LegalStuffAcceptedPersister[activity] &&
                        ServiceEnabledPersister[activity] &&
                        AppService.isBound[activity] &&
                        TutorialProgressPersister[activity].userLearnedToMove &&
                        TutorialProgressPersister[activity].userLearnedToOpenTrackpad

                val isChecked = TutorialProgressPersister[activity].userLearnedToDismiss

                // set dismissCursorCheckbox checked if cursor disappears
                if(!layout.containerView.findViewById<CheckBox>(R.id.checkbox__dismiss_cursor).isChecked && isChecked)
                {
                    layout.containerView.findViewById<NestedScrollView>(R.id.nested_scrollview)
                        .smoothlyScrollTo(layout.containerView.findViewById<LinearLayout>(R.id.layout__dismiss_cursor))
                }
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__dismiss_cursor).isChecked = isChecked

                // update dismissCursorCheckbox/Button appearance
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__dismiss_cursor).isEnabled = isChecked
            })

            // set on click listener of the "click the mouse cursor" button
            layout.containerView.findViewById<Button>(R.id.button__click_cursor).setOnClickListener(object:View.OnClickListener
            {
                override fun onClick(view:View?)
                {
                    // Whether the click counts depends only on whether the cursor is showing at
                    // the moment of the click.
                    if(Cursor.isShowing.value)
                    {
                        // Uses the containerView's context for both the read and the write; the
                        // result is a copy of the stored progress with only the click flag set.
                        TutorialProgressPersister[layout.containerView.context] = TutorialProgressPersister[layout.containerView.context].copy(
                            userLearnedToClick = true)
                    }
                    else
                    {
                        // Without a visible cursor, the click is rejected with a hint and no
                        // progress is saved.
                        Toast
                            .makeText(
                                activity,
                                R.string.activity__checklist_tutorial__must_be_clicked_using_the_trackpad_cursor,
                                Toast.LENGTH_LONG)
                            .show()
                    }
                }
            })

            // update button disabled properties
            thingsToClose.add(listOf(LegalStuffAcceptedPersister,TutorialProgressPersister,ServiceEnabledPersister,AppService.isBound).listen()
            {
                // The click step unlocks only after all three cursor steps are learned.
                layout.containerView.findViewById<LinearLayout>(R.id.layout__click_cursor).areDescendantsEnabled =
                    LegalStuffAcceptedPersister[activity] &&
                        ServiceEnabledPersister[activity] &&
                        AppService.isBound[activity] &&
                        TutorialProgressPersister[activity].userLearnedToMove &&
                        TutorialProgressPersister[activity].userLearnedToOpenTrackpad &&
                        TutorialProgressPersister[activity].userLearnedToDismiss

                val isChecked = TutorialProgressPersister[activity].userLearnedToClick

                // set clickCursorCheckbox checked if cursor is clicked
                if(!layout.containerView.findViewById<CheckBox>(R.id.checkbox__click_cursor).isChecked && isChecked)
                {
                    layout.containerView.findViewById<NestedScrollView>(R.id.nested_scrollview)
                        .smoothlyScrollTo(layout.containerView.findViewById<LinearLayout>(R.id.layout__click_cursor))
                }
                // Stays ticked once learned, because the flag is only ever set to true in this
                // class.
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__click_cursor).isChecked = isChecked

                // update clickCursorCheckbox appearance
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__click_cursor).isEnabled = isChecked

                // update "click the mouse cursor" button
                layout.containerView.findViewById<Button>(R.id.button__click_cursor).isEnabled =
                    layout.containerView.findViewById<LinearLayout>(R.id.layout__click_cursor).areDescendantsEnabled && !isChecked
            })

            // set on click listener of the "long click the mouse cursor" button
            layout.containerView.findViewById<Button>(R.id.button__long_click_cursor).setOnClickListener(object:View.OnClickListener
            {
                override fun onClick(view:View?)
                {
                    // A plain tap never records progress; it always shows the hint, because only a
                    // long press completes this step.
                    Toast
                        .makeText(
                            activity,
                            R.string.activity__checklist_tutorial__must_be_long_clicked_using_the_trackpad_cursor,
                            Toast.LENGTH_LONG)
                        .show()
                }
            })

            // set on long click listener of the "long click the mouse cursor" button
            layout.containerView.findViewById<Button>(R.id.button__long_click_cursor).setOnLongClickListener(object:View.OnLongClickListener
            {
                override fun onLongClick(view:View?):Boolean
                {
                    // Same rule as the click button: the long press counts only while the cursor
                    // is showing.
                    if(Cursor.isShowing.value)
                    {
                        TutorialProgressPersister[layout.containerView.context] = TutorialProgressPersister[layout.containerView.context].copy(
                            userLearnedToLongClick = true)
                    }
                    else
                    {
                        Toast
                            .makeText(
                                activity,
                                R.string.activity__checklist_tutorial__must_be_long_clicked_using_the_trackpad_cursor,
                                Toast.LENGTH_LONG)
                            .show()
                    }
                    // Returning true consumes the long press, so the plain click listener above is
                    // not also fired with its hint toast.
                    return true
                }
            })

            // update button disabled properties
            thingsToClose.add(listOf(TutorialProgressPersister).listen()
            {
                // This listener subscribes only to tutorial progress. The long-click button's
                // enabled state reads the click section's enabled flag as last written by the
                // click listener, not a section of its own, and is turned off once the step is
                // learned.
                val isChecked = TutorialProgressPersister[activity].userLearnedToLongClick

                // set longClickCursorCheckbox checked if cursor is long clicked
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__long_click_cursor).isChecked = isChecked

                // update appearance of long click checkbox
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__long_click_cursor).isEnabled = isChecked
                // INVISIBLE keeps the checkbox's space in the layout, so showing it after the long
                // press does not shift the rows around it.
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__long_click_cursor).visibility = if(isChecked) View.VISIBLE else View.INVISIBLE

                // update "long click the mouse cursor" button
                layout.containerView.findViewById<Button>(R.id.button__long_click_cursor).isEnabled =
                    (layout.containerView.findViewById<LinearLayout>(R.id.layout__click_cursor).areDescendantsEnabled) && !isChecked
            })

            // initialize finish view checker thingy
            thingsToClose.add(listOf(LegalStuffAcceptedPersister,TutorialProgressPersister,ServiceEnabledPersister,AppService.isBound).listen()
            {
                // Finishing needs every step except long click; the long-click step is not part of
                // this condition.
                layout.containerView.findViewById<LinearLayout>(R.id.layout__finish).areDescendantsEnabled =
                    LegalStuffAcceptedPersister[activity] &&
                        ServiceEnabledPersister[activity] &&
                        AppService.isBound[activity] &&
                        TutorialProgressPersister[activity].userLearnedToMove &&
                        TutorialProgressPersister[activity].userLearnedToOpenTrackpad &&
                        TutorialProgressPersister[activity].userLearnedToDismiss &&
                        TutorialProgressPersister[activity].userLearnedToClick
            })

            // update checked status of finish checkbox thingy
            thingsToClose.add(listOf(TutorialCompletedPersister).listen()
            {
                // Mirrors the completed flag; this is the only checkbox driven by that persister
                // alone.
                layout.containerView.findViewById<CheckBox>(R.id.checkbox__finish).isChecked = TutorialCompletedPersister[activity]
            })

            // set on click listener to the finish button
            layout.containerView.findViewById<Button>(R.id.button__finish).setOnClickListener(object:View.OnClickListener
            {
                override fun onClick(view:View?)
                {
                    // Marking completed makes onResume finish this activity on any later return,
                    // and it stops the first listener from touching gesture settings.
                    TutorialCompletedPersister[activity] = true
                    activity.finish()
                    // The current activity is finished first, then MainActivity is started using
                    // the finishing activity as the context.
                    MainActivity.start(activity,0)
                }
            })
        }

        override fun close()
        {
            // Pops until the stack is empty: pop on an empty Stack throws, runCatching turns that
            // into null, and a null ends generateSequence. For example, with three entries the
            // sequence yields the third, second and first, then stops.
            val closeables = generateSequence()
            {
                runCatching {thingsToClose.pop()}.getOrNull()
            }
            // All entries are popped into a list before any close call runs, so closes happen in
            // reverse registration order against an already emptied stack.
            closeables.toList().forEach {it.close()}
        }

        // The getter reports only this view's own flag, while the setter changes this view and
        // every descendant, so later reads of a section reflect the last value set through this
        // property.
        private var View.areDescendantsEnabled:Boolean
            get() = isEnabled
            set(value)
            {
                // The view itself is added to its descendants so that the getter above, which
                // reads only this view, matches what was set.
                for(child in descendants+this)
                {
                    child.isEnabled = value
                }
            }

        private fun NestedScrollView.smoothlyScrollTo(childView:View)
        {
            // The scroll is not performed immediately; it is handed to the executor with this
            // scroll view and the target child, and runs later.
            runThingsAfterLayoutOnUiThread.execute(SmoothlyScrollRunnable(this@Created,this,childView))
        }
    }

    // Provides the static start helper used to open this screen; intents are built through
    // ActivityIntent.FACTORY with a Serializable argument.
    companion object:ContextCompanionWithStart<ChecklistTutorialActivity,Serializable>(ActivityIntent.FACTORY)
    {
        /**
         * The companion base class needs this to know which activity class to launch.
         */
        override val contextClass = ChecklistTutorialActivity::class.java

        /**
         * Shared across all instances, not per activity; onResume and onPause keep it as a count
         * of currently resumed instances.
         */
        val resumedCount = DataProp<Int>(0)
    }
}
