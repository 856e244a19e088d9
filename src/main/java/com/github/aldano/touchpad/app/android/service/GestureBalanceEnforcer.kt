package com.github.aldano.touchpad.app.android.service

import com.github.aldano.androidlib.core.postOnUiThread
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.value
import com.github.aldano.touchpad.app.android.persist.GestureBalancePersister

/**
 * when the gesture balance is used up while the trackpad is maximized, minimizes the trackpad and
 * asks the user to watch an ad or buy the app. The gesture that spends the last one is replayed
 * first; one made with none left is dropped, as minimizing ends the session it was posted to.
 */
internal class GestureBalanceEnforcer(private val trackpad:Trackpad):(ReadOnlyProp<*,*>?)->Unit
{
    private var wasUsedUp = false

    override fun invoke(prop:ReadOnlyProp<*,*>?)
    {
        val gestureBalance = GestureBalancePersister[trackpad.appService]
        val isUsedUp = gestureBalance is GestureBalancePersister.Model.Finite && gestureBalance.gestureBalance == 0
        val enforce = {
            if (trackpad.currentState.value().opt is Trackpad.Maximized)
            {
                trackpad.currentState.value = {Opt.of(trackpad.Minimized())}
                trackpad.openDialogAskingUserToWatchAdOrBuyApp()
            }
        }
        when
        {
            isUsedUp && wasUsedUp -> enforce()
            isUsedUp -> postOnUiThread(block = enforce)
        }
        wasUsedUp = isUsedUp
    }
}
