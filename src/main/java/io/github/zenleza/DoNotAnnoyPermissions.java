package io.github.zenleza;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.quicksettings.TileService;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions Do Not Annoy needs in the app: notifications, to post each deflected call, and
 * Nearby devices, to switch the watch's mobile network (WatchCell). A tile cannot ask for them
 * itself, so it opens the Do Not Annoy page, which asks.
 */
final class DoNotAnnoyPermissions {
    private DoNotAnnoyPermissions() {
    }

    /** After the tile turned Do Not Annoy on: opens the page if anything is still missing. */
    static void fromTile(Context context) {
        if (missing(context).isEmpty()) return;
        // By name: the trampoline activity that passes the request on to the settings page.
        Intent open = new Intent()
                .setClassName(context, DoNotAnnoyPermissions.class.getPackage().getName()
                        + ".DoNotAnnoyTileActivity")
                .putExtra("request_dna_permissions", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (context instanceof TileService) {
                // From Android 14 a tile may only start activities through a PendingIntent.
                if (Build.VERSION.SDK_INT >= 34) {
                    ((TileService) context).startActivityAndCollapse(PendingIntent.getActivity(
                            context, 0, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                } else {
                    ((TileService) context).startActivityAndCollapse(open);
                }
            } else {
                context.startActivity(open);
            }
        } catch (Throwable ignored) {
        }
    }

    private static List<String> missing(Context context) {
        List<String> out = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) out.add(Manifest.permission.POST_NOTIFICATIONS);
        if (Build.VERSION.SDK_INT >= 31) out.add(Manifest.permission.BLUETOOTH_CONNECT);
        out.removeIf(p -> context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        return out;
    }
}
