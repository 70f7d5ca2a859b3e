/*
 * The quick-settings tile. It is active while the tunnel is up, unavailable while the service is
 * busy, and shows the service status. A click stops a running tunnel, or starts it as the main
 * screen does; without VPN consent or a subscription it opens the main screen instead.
 */
package cc.evvator.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class EvvatorTileService extends TileService {
    private static volatile EvvatorTileService listening;

    /**
     * Called from the service's worker threads, so the tile is updated on the main thread.
     */
    static void refresh() {
        EvvatorTileService tile = listening;
        if (tile != null) new Handler(Looper.getMainLooper()).post(tile::show);
    }

    @Override
    public void onStartListening() {
        listening = this;
        show();
    }

    @Override
    public void onStopListening() {
        if (listening == this) listening = null;
    }

    @Override
    public void onClick() {
        if (EvvatorVpnService.busy) return;
        if (EvvatorVpnService.connectedAt > 0) {
            startService(new Intent(this, EvvatorVpnService.class).setAction(EvvatorVpnService.STOP));
        } else if (VpnService.prepare(this) != null || !MainActivity.connect(this)) {
            startActivityAndCollapse(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        show();
    }

    private void show() {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setState(EvvatorVpnService.busy ? Tile.STATE_UNAVAILABLE
                : EvvatorVpnService.connectedAt > 0 ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle(EvvatorVpnService.status);
        else tile.setLabel(EvvatorVpnService.status);
        tile.updateTile();
    }
}
