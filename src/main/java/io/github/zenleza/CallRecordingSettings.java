/*
 * Drives two call-recording settings rows: the folder that recordings go to, and whether recording
 * is automatic or manual. Both values live in secure settings, read and written through Root.run
 * on the executor. Each result is posted back with runOnUiThread and dropped if the activity is
 * finishing or destroyed. Loaded values are also copied into static fields so a new instance shows
 * them at once. A picked folder is stored as "tree:" plus the tree URI, with a persisted
 * read/write grant taken before the save and the previous tree's grant released once the new value
 * is stored.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;

final class CallRecordingSettings {

    /**
     * Request code for the folder picker started in choose(); the picked tree comes back through
     * result().
     */
    static final int PICK_FOLDER = 408;
    /**
     * Value that is stored and shown when no tree is picked; read() and reload() also map any
     * stored value that doesn't start with "tree:" to this.
     */
    static final String DEFAULT = "Recordings/Calls";

    interface Presenter {
        void show(AlertDialog dialog);
    }

    /**
     * Static copies of the last loaded or saved folder, its label and the mode; they let a later
     * instance start marked as loaded before its own reload finishes.
     */
    private static String cachedFolder;
    private static String cachedLabel;
    private static String cachedMode;

    private final Activity activity;
    private final ExecutorService executor;
    private final View row;
    private final TextView summary;
    private final Presenter presenter;

    private String folder = DEFAULT;
    private String mode = "auto";
    private View modeRow;
    private TextView modeSummary;
    /**
     * Each flag turns true once its value came from the cache or from settings; until then
     * updateEnabled keeps the matching row off while unlocked.
     */
    private boolean folderLoaded;
    private boolean modeLoaded;

    /**
     * True only when both the folder and the mode came from the cache or from a successful load.
     */
    boolean cached() {
        return folderLoaded && modeLoaded;
    }
    /**
     * Callback for the first reload result; ready() clears it before running it, so later reloads
     * don't repeat it.
     */
    private Runnable initialLoad;
    private boolean masterEnabled;

    CallRecordingSettings(Activity activity, ExecutorService executor, View row,
            TextView summary, Presenter presenter) {
        this.activity = activity;
        this.executor = executor;
        this.row = row;
        this.summary = summary;
        this.presenter = presenter;
        // Cached values replace the defaults so the rows show the last known state without waiting
        // for the root call.
        if (cachedFolder != null) {
            folder = cachedFolder;
            summary.setText(cachedLabel);
            folderLoaded = true;
        }
        if (cachedMode != null) {
            mode = cachedMode;
            modeLoaded = true;
        }
    }

    void onInitialLoad(Runnable r) {
        initialLoad = r;
    }

    private void ready() {
        Runnable r = initialLoad;
        if (r != null) {
            initialLoad = null;
            r.run();
        }
    }

    /**
     * The mode row may be attached after a load has already finished, so the text is filled here;
     * otherwise reload fills it later.
     */
    void modeRow(View row, TextView summary) {
        modeRow = row;
        modeSummary = summary;
        if (modeLoaded) showMode();
    }

    void enabled(boolean on) {
        masterEnabled = on;
        updateEnabled();
    }

    private void updateEnabled() {
        // Locked rows stay tappable but dimmed.
        if (!PatronAccess.unlocked()) {
            row.setEnabled(true);
            row.setClickable(true);
            row.setAlpha(0.4f);
            if (modeRow != null) {
                modeRow.setEnabled(true);
                modeRow.setClickable(true);
                modeRow.setAlpha(0.4f);
            }
            return;
        }
        // When unlocked, a row is on only if the master switch is on and its own value has loaded;
        // for example, master on with the folder not yet loaded leaves the folder row at 0.4
        // alpha.
        boolean on = masterEnabled && folderLoaded;
        row.setEnabled(on);
        row.setClickable(on);
        row.setAlpha(on ? 1f : 0.4f);
        if (modeRow != null) {
            boolean on2 = masterEnabled && modeLoaded;
            modeRow.setEnabled(on2);
            modeRow.setClickable(on2);
            modeRow.setAlpha(on2 ? 1f : 0.4f);
        }
    }

    void reload() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> raws = Root.run(
                        "settings get secure zenleza_call_recording_folder"
                        + "; settings get secure zenleza_call_recording_mode");
                // Fewer than two lines counts as a failed read. The folder is then null, so the
                // old one is kept, and the mode is not applied.
                boolean ok = raws != null && raws.size() >= 2;
                // Any value without the "tree:" prefix, such as the output for an unset key,
                // becomes the default folder.
                final String f = ok
                        ? (raws.get(0).startsWith("tree:") ? raws.get(0) : DEFAULT)
                        : null;
                final String m = ok
                        ? ("manual".equals(raws.get(1))
                                ? "manual" : "auto")
                        : "auto";
                // label() queries the content resolver, so it runs here on the executor rather
                // than on the UI thread.
                final String label = f != null ? label(f) : null;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        if (f != null) {
                            folder = f;
                            cachedFolder = f;
                            cachedLabel = label;
                            summary.setText(label);
                            folderLoaded = true;
                        } else if (!folderLoaded) {
                            summary.setText("Couldn't load folder");
                        }
                        if (ok) {
                            mode = m;
                            cachedMode = m;
                            showMode();
                            modeLoaded = true;
                        } else if (!modeLoaded && modeSummary != null) {
                            modeSummary.setText("Couldn't load recording mode");
                        }
                        updateEnabled();
                        // Runs after updateEnabled so the initial-load callback sees the rows in
                        // their final enabled state.
                        ready();
                    }
                });
            }
        });
    }

    private void showMode() {
        if (modeSummary == null) return;
        modeSummary.setText("manual".equals(mode)
                ? "Manual: tap Record during a call"
                : "Automatic: every call is recorded");
    }

    /**
     * Preselects the current mode. Tapping an item dismisses the dialog at once; mode and cache
     * change only if the root write returns non-null.
     */
    void chooseMode() {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Recording mode")
                .setSingleChoiceItems(
                        new String[] { "Automatic (default)", "Manual" },
                        "manual".equals(mode) ? 1 : 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                                // Index 1 is Manual; any other index saves "auto".
                                final String chosen = which == 1
                                        ? "manual" : "auto";
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean ok = Root.run(
                                                "settings put secure zenleza_call_recording_mode "
                                                + chosen) != null;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (activity.isFinishing()
                                                        || activity.isDestroyed()) return;
                                                if (ok) {
                                                    mode = chosen;
                                                    cachedMode = chosen;
                                                    showMode();
                                                } else {
                                                    message("Couldn't save: root access needed");
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        })
                .setNegativeButton("Cancel", null)
                .create();
        presenter.show(dialog);
    }

    /**
     * Item 0 saves the default right away; item 1 opens the system tree picker, whose result
     * arrives through result().
     */
    void choose() {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Recordings folder")
                .setItems(new String[] { "Recordings/Calls (default)", "Choose folder\u2026" },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                if (which == 0) {
                                    save(DEFAULT, null, false);
                                } else {
                                    try {
                                        Intent intent = new Intent(
                                                Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        intent.addFlags(
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                        activity.startActivityForResult(intent, PICK_FOLDER);
                                    } catch (Exception e) {
                                        message("Folder picker isn't available.");
                                    }
                                }
                            }
                        })
                .create();
        presenter.show(dialog);
    }

    /**
     * newGrant is checked before the grant is taken, so a failed save gives back only a grant this
     * pick created; a tree that already had one keeps it.
     */
    void result(int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        boolean newGrant = !hasPermission(tree);
        try {
            activity.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            save("tree:" + tree, tree, newGrant);
        } catch (Exception e) {
            message("Couldn't keep access to that folder.");
        }
    }

    /**
     * Maps the stored folder the same way reload() does, or returns null when the root call fails
     * or prints nothing.
     */
    private String read() {
        List<String> r = Root.run("settings get secure zenleza_call_recording_folder");
        if (r == null || r.isEmpty()) return null;
        String v = r.get(0);
        return v.startsWith("tree:") ? v : DEFAULT;
    }

    /**
     * Reads the old value first so that, after the new value is stored, a different previous tree
     * loses its grant. For example, moving from tree A to the default releases A, while saving A
     * again keeps it.
     */
    private void save(final String value, final Uri picked, final boolean newGrant) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String previous = read();
                // Single quotes are escaped so the value stays one shell argument.
                boolean ok = Root.run("settings put secure zenleza_call_recording_folder"
                        + " '" + value.replace("'", "'\"'\"'") + "'") != null;
                if (ok && previous != null && previous.startsWith("tree:")
                        && !previous.equals(value)) {
                    release(Uri.parse(previous.substring(5)));
                }
                // If the write fails, a grant taken just for this pick is released so no unused
                // persisted grant is left.
                if (!ok && newGrant && picked != null) release(picked);
                // The label is built here on the executor, because label() runs a content query.
                final String label = ok ? label(value) : null;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        if (ok) {
                            folder = value;
                            cachedFolder = value;
                            cachedLabel = label;
                            folderLoaded = true;
                            summary.setText(label);
                            updateEnabled();
                        } else {
                            message("Couldn't save: root access needed");
                        }
                    }
                });
            }
        });
    }

    /**
     * Any exception is ignored, so a release that can't be done does not stop the save.
     */
    private void release(Uri tree) {
        try {
            activity.getContentResolver().releasePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs a persisted grant on exactly this URI with both read and write; a read-only grant
     * counts as missing.
     */
    private boolean hasPermission(Uri tree) {
        for (UriPermission p : activity.getContentResolver().getPersistedUriPermissions()) {
            if (tree.equals(p.getUri()) && p.isReadPermission() && p.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    // Turns a stored folder value into a readable path such as "Internal storage/Music".
    private String label(String value) {
        // A missing grant, a null or empty cursor, or any exception all give the default path
        // marked "(folder not available)".
        if (!value.startsWith("tree:")) return DEFAULT;
        try {
            Uri tree = Uri.parse(value.substring(5));
            if (!hasPermission(tree)) return DEFAULT + " (folder not available)";
            Uri root = DocumentsContract.buildDocumentUriUsingTree(tree,
                    DocumentsContract.getTreeDocumentId(tree));
            // Querying the tree's root document checks that the folder is still reachable; only
            // whether a row comes back matters.
            Cursor c = activity.getContentResolver().query(root,
                    new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID },
                    null, null, null);
            if (c == null) return DEFAULT + " (folder not available)";
            try {
                if (!c.moveToFirst()) return DEFAULT + " (folder not available)";
            } finally {
                c.close();
            }
            // The label comes from the tree document id. For example, "primary:Music" splits into
            // volume "primary" and path "Music", giving "Internal storage/Music". Any other volume
            // shows as "SD card", and an id with no colon is all volume with no path.
            String id = DocumentsContract.getTreeDocumentId(tree);
            int colon = id.indexOf(':');
            String volume = colon < 0 ? id : id.substring(0, colon);
            String path = colon < 0 ? "" : id.substring(colon + 1);
            return ("primary".equals(volume) ? "Internal storage" : "SD card")
                    + (path.isEmpty() ? "" : "/" + path);
        } catch (Exception e) {
            return DEFAULT + " (folder not available)";
        }
    }

    private void message(String text) {
        AppToast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
