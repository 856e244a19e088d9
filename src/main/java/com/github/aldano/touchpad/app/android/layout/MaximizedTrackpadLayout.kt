/*
 * Builds a full-screen trackpad view and keeps its border and prompt text in step with values read
 * from a Strategy. Construction inflates the layout, sends every touch on the root view to the
 * given listener, and makes the border drawable mutable. Three listeners, created as property
 * initializers, each reapply one part of the UI whenever a property they watch changes. close()
 * stops all three, after which property changes no longer touch the view.
 */
package com.github.aldano.touchpad.app.android.layout

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.aldano.androidlib.core.forceExhaustiveWhen
import com.github.aldano.androidlib.core.layoutInflater
import com.github.aldano.androidlib.core.postOnUiThread
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.value
import com.github.aldano.lib.prop.listen
import com.github.aldano.touchpad.app.android.R

import java.io.Closeable
import java.io.Serializable

import kotlinx.android.extensions.LayoutContainer

class MaximizedTrackpadLayout(
    val context: Context,
    val listener: View.OnTouchListener,
    val strategy: Strategy
):Closeable
{
    internal val layout = Layout(context)

    init
    {
        layout.containerView.setOnTouchListener(listener)
        // Init blocks and property initializers run in declaration order, so this runs before any
        // updater below edits the drawable. mutate() gives this view its own drawable state, so
        // stroke and radius edits do not change other views inflated from the same resource.
        layout.containerView.findViewById<View>(R.id.linear_layout__border).background.mutate()
    }

    // Any one of the three properties changing rereads all three, so stroke and padding are always
    // reapplied together from current values.
    private val borderColorUpdater = listen(listOf(strategy.borderColor,strategy.borderThickness,strategy.borderScreenPadding)) l@{
        val borderColor = strategy.borderColor.value
        val borderThickness = strategy.borderThickness.value
        val borderScreenPadding = strategy.borderScreenPadding.value
        val background = layout.containerView.findViewById<View>(R.id.linear_layout__border).background as GradientDrawable
        background.setStroke(borderThickness,borderColor)

        // set the padding one larger first, then the real padding on a later UI-thread pass
        layout.containerView.findViewById<RelativeLayout>(R.id.border_parent)
            .setPadding(
                borderScreenPadding + 1,
                borderScreenPadding + 1,
                borderScreenPadding + 1,
                borderScreenPadding + 1)
        // For a padding of 8, the view first gets 9 on every side and then 8 on a later UI-thread
        // pass, so the final padding only lands after that post runs.
        postOnUiThread {
            layout.containerView.findViewById<RelativeLayout>(R.id.border_parent)
                .setPadding(
                    borderScreenPadding,
                    borderScreenPadding,
                    borderScreenPadding,
                    borderScreenPadding)
        }
    }

    // GradientDrawable takes eight radii as x,y pairs in the order top-left, top-right,
    // bottom-right, bottom-left, which matches the field order of BorderRadiiConfig.
    private val borderRadiiUpdater = strategy.borderRadii.listen(Unit) {
        val value = strategy.borderRadii.value
        (layout.containerView.findViewById<View>(R.id.linear_layout__border).background as GradientDrawable).let {
            it.cornerRadii = floatArrayOf(
                value.topLeftXCornerRadius,
                value.topLeftYCornerRadius,
                value.topRightXCornerRadius,
                value.topRightYCornerRadius,
                value.bottomRightXCornerRadius,
                value.bottomRightYCornerRadius,
                value.bottomLeftXCornerRadius,
                value.bottomLeftYCornerRadius)
        }
        // The hint gradient keeps square top corners and copies only the border's bottom radii, so
        // its lower edge follows the border's curve.
        layout.containerView.findViewById<LinearLayout>(R.id.hint_gradient).let {
            (it.background as GradientDrawable).cornerRadii = floatArrayOf(
                0f,
                0f,
                0f,
                0f,
                value.bottomRightXCornerRadius,
                value.bottomRightYCornerRadius,
                value.bottomLeftXCornerRadius,
                value.bottomLeftYCornerRadius)
        }
    }

    // Exactly one of the three text views is visible for each prompt kind, and the other two are
    // set GONE so no stale message remains. Warning and Info text is parsed as compact HTML, so
    // markup in it is rendered.
    private val warningMessageUiUpdater = listen(listOf(strategy.promptMessageText)) l@{
        when (val value = strategy.promptMessageText.value)
        {
            is Strategy.PromptText.Warning ->
            {
                layout.containerView.findViewById<TextView>(R.id.info_message).visibility = View.GONE
                layout.containerView.findViewById<TextView>(R.id.dismiss_hint).visibility = View.GONE
                layout.containerView.findViewById<TextView>(R.id.warning_message).text = Html.fromHtml(value.text, Html.FROM_HTML_MODE_COMPACT)
                layout.containerView.findViewById<TextView>(R.id.warning_message).visibility = View.VISIBLE
            }
            is Strategy.PromptText.Info ->
            {
                layout.containerView.findViewById<TextView>(R.id.warning_message).visibility = View.GONE
                layout.containerView.findViewById<TextView>(R.id.dismiss_hint).visibility = View.GONE
                layout.containerView.findViewById<TextView>(R.id.info_message).text = Html.fromHtml(value.text, Html.FROM_HTML_MODE_COMPACT)
                layout.containerView.findViewById<TextView>(R.id.info_message).visibility = View.VISIBLE
            }
            // Default carries no text, so it only shows the dismiss hint.
            Strategy.PromptText.Default ->
            {
                layout.containerView.findViewById<TextView>(R.id.warning_message).visibility = View.GONE
                layout.containerView.findViewById<TextView>(R.id.info_message).visibility = View.GONE
                layout.containerView.findViewById<TextView>(R.id.dismiss_hint).visibility = View.VISIBLE
            }
        }.forceExhaustiveWhen
    }

    override fun close()
    {
        warningMessageUiUpdater.close()
        borderColorUpdater.close()
        borderRadiiUpdater.close()
    }

    // The same inflated root that receives touches. Callers attach it to a parent or window.
    val rootView:View
        get() = layout.containerView

    // The layout only reads and listens to these properties and never writes them. Padding and
    // thickness are passed straight to setPadding and setStroke, so they are in pixels.
    interface Strategy
    {
        val borderScreenPadding:ReadOnlyProp<Unit,Int>
        val borderThickness:ReadOnlyProp<Unit,Int>
        val borderColor:ReadOnlyProp<Unit,Int>
        val borderRadii:ReadOnlyProp<Unit,BorderRadiiConfig>
        val promptMessageText:ReadOnlyProp<Unit,PromptText>

        // Chooses which message view is shown, with Warning and Info carrying HTML text.
        sealed class PromptText
        {
            object Default:PromptText()
            data class Warning(val text:String):PromptText()
            data class Info(val text:String):PromptText()
        }
    }

    // Gives x and y radii for each corner in pixels, because GradientDrawable treats corner radii
    // as pixels.
    data class BorderRadiiConfig(
        val topLeftXCornerRadius:Float,
        val topLeftYCornerRadius:Float,
        val topRightXCornerRadius:Float,
        val topRightYCornerRadius:Float,
        val bottomRightXCornerRadius:Float,
        val bottomRightYCornerRadius:Float,
        val bottomLeftXCornerRadius:Float,
        val bottomLeftYCornerRadius:Float):Serializable

    // Inflated with a null parent, so the root gets no layout params until a caller attaches it.
    internal class Layout(context:Context):LayoutContainer
    {
        override val containerView:View = context.layoutInflater.inflate(R.layout.layout__maximized_trackpad, null)
    }
}
