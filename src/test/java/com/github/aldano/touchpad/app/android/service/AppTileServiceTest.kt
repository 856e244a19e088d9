/*
 * Tests that the quick-settings tile follows AppService, for as long as it listens. The tile is
 * active only while the service is connected and enabled. A click does not toggle directly: it
 * sends a command, which Svc.deliver hands to the service, and only then does the tile follow.
 * After onStopListening, changes in the service no longer update the tile.
 */
package com.github.aldano.touchpad.app.android.service

import android.service.quicksettings.Tile
import com.github.aldano.touchpad.app.android.ShadowConnectedAccessibilityService
import com.github.aldano.touchpad.app.android.persist.ServiceEnabledPersister
import com.github.aldano.touchpad.app.android.persist.TutorialCompletedPersister
import com.github.aldano.touchpad.app.android.service.Svc.app
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows=[ShadowConnectedAccessibilityService::class])
class AppTileServiceTest
{
    @Test
    fun clickTogglesThroughAppServiceAndTheTileIsActiveOnlyWhileBoundAndEnabled()
    {
        TutorialCompletedPersister[app] = true
        val tile = Robolectric.setupService(AppTileService::class.java)
        tile.onStartListening()
        // No service is connected yet, so the tile is inactive.
        assertEquals(Tile.STATE_INACTIVE,tile.qsTile.state)
        val service = Svc.connected()
        assertEquals(Tile.STATE_ACTIVE,tile.qsTile.state)
        tile.onClick()
        // The click only records a command; delivering it lets the service toggle and store the
        // new state.
        Svc.deliver(service)
        assertFalse(ServiceEnabledPersister[app] || Svc.trackpadShown(service))
        assertEquals(Tile.STATE_INACTIVE,tile.qsTile.state)
        tile.onClick()
        Svc.deliver(service)
        assertTrue(Svc.trackpadShown(service))
        assertEquals(Tile.STATE_ACTIVE,tile.qsTile.state)
        // Losing the connection makes the tile inactive even though the service is still enabled.
        Svc.disconnect(service)
        assertEquals(Tile.STATE_INACTIVE,tile.qsTile.state)
        // once it stops listening the tile is left alone
        tile.onStopListening()
        Svc.connected(service)
        assertEquals(Tile.STATE_INACTIVE,tile.qsTile.state)
        Svc.closeAll()
    }
}
