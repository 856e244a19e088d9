/*
 * Launch tests use Tut to play the launcher and the system: Tut taps the app icon and then starts
 * whatever activity MainActivity asked for. Before the tutorial is marked completed, launching
 * leads to the checklist tutorial. After that, it leads to SettingsActivity with AppSettings.
 * Tut.closeAll after each test closes the activities and resets the statics they share.
 */
package com.github.aldano.touchpad.app.android.activity

import android.widget.Button
import com.github.aldano.touchpad.app.android.R
import com.github.aldano.touchpad.app.android.persist.TutorialCompletedPersister
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest
{
    @After
    fun tearDown() = Tut.closeAll()

    @Test
    fun firstLaunchShowsTheTutorialAndLaterLaunchesTheSettings()
    {
        val tutorial = Tut.start<ChecklistTutorialActivity>(Tut.launch())
        assertFalse(tutorial.isFinishing)
        assertTrue(tutorial.findViewById<Button>(R.id.button__accept).isShown)

        TutorialCompletedPersister[Tut.app] = true
        val settings = Tut.start<SettingsActivity>(Tut.launch())
        assertTrue(SettingsActivity.fromIntent(settings.intent) is SettingsActivity.Params.AppSettings)
        assertTrue(settings.supportFragmentManager.fragments.any {it is MainPreferencesFragment})
    }

    @Test
    fun aTutorialLeftBehindClosesOnResumeOnceCompletedElsewhere()
    {
        // The intent is taken before completion is stored, so the tutorial is still started. Its
        // own resume check then sees the completed flag and finishes it.
        val intent = Tut.launch()
        assertEquals(ChecklistTutorialActivity::class.java.name,intent.component!!.className)
        TutorialCompletedPersister[Tut.app] = true
        assertTrue(Tut.start<ChecklistTutorialActivity>(intent).isFinishing)
    }
}
