/*
 * Runs a Quick Settings tile that toggles the trackpad through AppService and shows whether it is
 * running. Between onStartListening and onStopListening, a Listening object watches
 * AppService.isBound and ServiceEnabledPersister and redraws the tile whenever either changes.
 */
package com.github.aldano.touchpad.app.android.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.github.aldano.lib.optional.Opt
import com.github.aldano.lib.prop.RaiiProp
import com.github.aldano.lib.prop.ReadOnlyProp
import com.github.aldano.lib.prop.listen
import com.github.aldano.lib.prop.setValue
import com.github.aldano.touchpad.app.android.persist.ServiceEnabledPersister
import java.io.Closeable

class AppTileService:TileService()
{
    private val listening = RaiiProp<Listening>(Opt.none())

    /**
     * Each listening period gets its own Listening, kept in the listening prop.
     */
    override fun onStartListening() = listening.setValue {Opt.some(Listening(this@AppTileService))}

    override fun onStopListening() = listening.close()

    override fun onClick()
    {
        AppService.start(this,AppService.Params.ToggleTrackpad())
        // Marks the tile active at once, before the listener reports the bound and enabled state.
        qsTile.state = Tile.STATE_ACTIVE
    }

    private class Listening(val appTileService:AppTileService):Closeable
    {
        // tile is active only while the service is both bound and enabled
        val listener = listOf<ReadOnlyProp<*,*>>(AppService.isBound,ServiceEnabledPersister).listen {
            appTileService.qsTile.state =
                if (AppService.isBound.get(appTileService) && ServiceEnabledPersister.get(appTileService))
                    Tile.STATE_ACTIVE
                else
                    Tile.STATE_INACTIVE
            // The state change only shows in the system UI once updateTile is called.
            appTileService.qsTile.updateTile()
        }

        override fun close() = listener.close()
    }
}
