package com.github.aldano.touchpad.app.android.service

import com.github.aldano.lib.prop.DataProp
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.layout.MaximizedTrackpadLayout
import com.github.aldano.touchpad.app.android.layout.MaximizedTrackpadLayout.Strategy.PromptText

/**
 * [strategy] with a prompt text that the trackpad can set too: [_promptMessageText] takes each
 * prompt text of [strategy] and keeps whatever is set in between.
 */
class DecoratedMaximizedTrackpadLayoutStrategy(
    strategy:MaximizedTrackpadLayout.Strategy):MaximizedTrackpadLayout.Strategy by strategy
{
    val _promptMessageText = DataProp(strategy.promptMessageText.value)
    // lives as long as strategy, which is made for this trackpad alone
    private val promptMessageTextUpdater = strategy.promptMessageText.listen {_promptMessageText.value = it.newValue}
    override val promptMessageText:ReadOnlyProp<Unit,PromptText> get() = _promptMessageText
}
