/*
 * Quick Settings tile that shows and toggles the secure setting zenleza_dna by running shell
 * commands through Root.run on one shared background thread, with results posted back to the main
 * thread. While listening, a ContentObserver rereads the setting whenever it changes. The revision
 * counter drops read results that arrive after listening stops or a click starts, and busy blocks
 * clicks and reads while a write is pending. A successful write notifies SettingsActivity and
 * WatchCell, and turning the setting on also calls DoNotAnnoyPermissions.fromTile.
 */
package io.github.zenleza;

import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DoNotAnnoyTile extends TileService {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Static, so every tile instance shares one worker and shell commands run in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private boolean listening;
    private boolean busy;
    private boolean registered;
    private boolean value;
    /**
     * Bumped by stop, destroy and click; a queued read applies its result only if the value is
     * unchanged.
     */
    private int revision;

    private final ContentObserver changes = new ContentObserver(main) {
        @Override public void onChange(boolean selfChange) { read(); }
    };

    /**
     * Asks the system to bind the tile so onStartListening runs and the state is reread.
     */
    static void refresh(Context context) {
        TileService.requestListeningState(context, new ComponentName(context, DoNotAnnoyTile.class));
    }

    @Override public void onStartListening() {
        super.onStartListening();
        listening = true;
        Tile tile = getQsTile();
        // Seeds value from the tile's last shown state so a click before the first read completes
        // toggles from that state.
        if (tile != null) value = tile.getState() == Tile.STATE_ACTIVE;
        if (!registered) {
            getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor("zenleza_dna"), false, changes);
            registered = true;
        }
        read();
    }

    @Override public void onStopListening() {
        listening = false;
        // Invalidates any read still in flight so its result is discarded.
        revision++;
        unregister();
        super.onStopListening();
    }

    @Override public void onDestroy() {
        listening = false;
        revision++;
        unregister();
        super.onDestroy();
    }

    private void unregister() {
        if (registered) {
            getContentResolver().unregisterContentObserver(changes);
            registered = false;
        }
    }

    private void read() {
        if (!listening) return;
        int expected = revision;
        IO.execute(() -> {
            List<String> output = Root.run("settings get secure zenleza_dna");
            // A failed command or empty output gives null; a first line of "1" means on, any other
            // text means off.
            Boolean result = output == null || output.isEmpty() ? null : "1".equals(output.get(0));
            main.post(() -> {
                if (!listening || expected != revision || busy) return;
                if (result == null) {
                    Tile tile = getQsTile();
                    // An unreadable setting marks the tile unavailable without touching value.
                    if (tile != null) { tile.setState(Tile.STATE_UNAVAILABLE); tile.updateTile(); }
                    return;
                }
                value = result;
                show();
            });
        });
    }

    @Override public void onClick() {
        super.onClick();
        if (busy) return;
        busy = true;
        // Keeps reads started before this click from overwriting the optimistic state set below.
        revision++;
        boolean previous = value;
        boolean requested = !value;
        // Optimistic update: the tile flips immediately and is rolled back if the write fails.
        value = requested;
        show();
        IO.execute(() -> {
            boolean saved = Root.run("settings put secure zenleza_dna "
                    + (requested ? 1 : 0)) != null;
            main.post(() -> {
                busy = false;
                if (saved) {
                    SettingsActivity.invalidateDoNotAnnoy();
                    WatchCell.want(this, requested);
                } else {
                    value = previous;
                    Toast.makeText(this, "Couldn't save: root access needed",
                            Toast.LENGTH_SHORT).show();
                }
                if (listening) show();
                // Permissions are requested only after the setting was successfully switched on.
                if (saved && requested) DoNotAnnoyPermissions.fromTile(this);
            });
        });
    }

    private void show() {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setLabel("Do Not Annoy");
        tile.setState(value ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setIcon(Icon.createWithResource(this,
                getResources().getIdentifier("ic_ps_do_not_annoy", "drawable",
                        getPackageName())));
        // setSubtitle is looked up reflectively and only on Q and later; if it is missing, the
        // tile is shown without a subtitle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Tile.class.getMethod("setSubtitle", CharSequence.class)
                        .invoke(tile, value ? "On" : "Off");
            } catch (Exception ignored) {}
        }
        tile.updateTile();
    }
}
