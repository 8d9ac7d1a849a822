package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings app from its start, with the rooted shell and its settings tool stood in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final File device = new File(System.getenv("ZENLEZA_DEVICE_DIR"));
    private final List<ActivityController<SettingsActivity>> started = new ArrayList<>();

    @Before
    public void freshDevice() {
        new File(device, "secure").delete();
        new File(device, "su-denied").delete();
    }

    @After
    public void close() {
        for (ActivityController<SettingsActivity> c : started) c.pause().stop().destroy();
        new File(device, "su-denied").delete();
    }

    private SettingsActivity open(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        if (page != null) intent.putExtra("page", page);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        started.add(c);
        return c.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The switch in the card whose title is given. */
    private static Switch switchOf(View root, String title) {
        View card = cardOf(root, title);
        return card == null ? null : find(card, Switch.class);
    }

    private static View cardOf(View view, String title) {
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
            return (View) view.getParent().getParent();
        }
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = cardOf(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private String stored() throws Exception {
        File file = new File(device, "secure");
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void startsOnTheHomePage() {
        SettingsActivity home = open(null);
        assertEquals("ZenleZa", home.getTitle());
        View root = home.getWindow().getDecorView();
        View themes = cardOf(root, "Themes");
        assertNotNull(themes);
        themes.performClick();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("themes", next.getStringExtra("page"));
    }

    @Test
    public void thePageExtraOpensThatPage() {
        SettingsActivity launcher = open("launcher");
        assertEquals("Launcher", launcher.getTitle());
        assertNotNull(switchOf(launcher.getWindow().getDecorView(), "Change icons"));
        assertEquals("ZenleZa", open("no_such_page").getTitle());
    }

    @Test
    public void aSwitchWritesItsSettingAndReadsItBack() throws Exception {
        SettingsActivity files = open("files");
        Switch sort = switchOf(files.getWindow().getDecorView(), "Newest first");
        await(() -> !sort.isChecked());
        sort.setChecked(true);
        await(() -> {
            try { return stored().contains("zenleza_files_sort=1"); } catch (Exception e) { return false; }
        });
        Switch again = switchOf(open("files").getWindow().getDecorView(), "Newest first");
        await(again::isChecked);
    }

    @Test
    public void withoutRootASwitchSaysSoAndStaysOff() throws Exception {
        new File(device, "su-denied").createNewFile();
        SettingsActivity gestures = open("gestures");
        Switch sleep = switchOf(gestures.getWindow().getDecorView(), "Double tap to sleep");
        sleep.setChecked(true);
        await(() -> !sleep.isChecked());
        PopupWindow toast = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(toast);
        assertEquals("Couldn't save: root access needed",
                find(toast.getContentView(), TextView.class).getText().toString());
        assertFalse(stored().contains("zenleza_double_tap_sleep"));
    }

    @Test
    public void doNotAnnoyPageReadsItsStateAgainWhenTold() throws Exception {
        SettingsActivity page = open("do_not_annoy");
        Switch dna = switchOf(page.getWindow().getDecorView(), "Do Not Annoy");
        await(() -> !dna.isChecked());
        // As the quick-settings tile writes it.
        Root.run("settings put secure zenleza_dna 1");
        SettingsActivity.invalidateDoNotAnnoy();
        await(dna::isChecked);
    }

    @Test
    public void doNotAnnoyOnAsksTheWatchToTurnOffItsMobileNetwork() throws Exception {
        android.app.job.JobScheduler jobs = RuntimeEnvironment.getApplication()
                .getSystemService(android.app.job.JobScheduler.class);
        BooleanSupplier watchJob = () -> jobs.getAllPendingJobs().stream().anyMatch(
                job -> job.getService().getClassName().equals(WatchCell.Job.class.getName()));
        new File(device, "su-denied").createNewFile();
        SettingsActivity page = open("do_not_annoy");
        Switch dna = switchOf(page.getWindow().getDecorView(), "Do Not Annoy");
        dna.setChecked(true);
        await(() -> !dna.isChecked());
        assertFalse(watchJob.getAsBoolean());
        new File(device, "su-denied").delete();
        dna.setChecked(true);
        await(watchJob);
        assertEquals("off", WatchCell.prefs(page).getString("want", null));
    }

    @Test
    public void scopeListShowsOnlyTheAppsThatAreThere() {
        View root = open("buttons").getWindow().getDecorView();
        assertNotNull(cardOf(root, "System Framework"));
        // System UI is not installed here, so its row stays out.
        assertEquals(null, cardOf(root, "System UI"));
    }

    @Test
    public void patronSwitchesAskToUnlockInsteadOfSaving() throws Exception {
        SettingsActivity google = open("google_app");
        View root = google.getWindow().getDecorView();
        Switch ads = switchOf(root, "Hide feed ads");
        assertFalse(ads.isEnabled());
        View cover = root.findViewWithTag("patron.cover");
        assertEquals(View.VISIBLE, cover.getVisibility());
        cover.performClick();
        // The unlock prompt opens instead.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Thread.sleep(200);
        assertFalse(stored().contains("zenleza_google_feed_ads=1"));
    }

    @Test
    public void aPickerRowShowsItsStoredChoice() throws Exception {
        Root.run("settings put secure zenleza_toast_position middle");
        View card = cardOf(open("launcher").getWindow().getDecorView(), "Toast position");
        TextView summary = (TextView) ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(1);
        await(() -> "Middle".contentEquals(summary.getText()));
        assertEquals(View.VISIBLE, summary.getVisibility());
    }

    @Test
    public void searchShowsTheStoredStateOfAnotherPagesSwitch() throws Exception {
        Root.run("settings put secure zenleza_tap_check 1");
        SettingsActivity home = open(null);
        AppSearch search = find(home.getWindow().getDecorView(), AppSearch.class);
        search.open();
        find(search, android.widget.EditText.class).setText("wake");
        await(() -> switchOf(search, "Double tap to wake") != null);
        await(() -> switchOf(search, "Double tap to wake").isChecked());
    }

    @Test
    public void searchFindsASwitchOnAnotherPageAndFlipsIt() throws Exception {
        SettingsActivity home = open(null);
        AppSearch search = find(home.getWindow().getDecorView(), AppSearch.class);
        search.open();
        find(search, android.widget.EditText.class).setText("sleep");
        await(() -> switchOf(search, "Double tap to sleep") != null);
        switchOf(search, "Double tap to sleep").setChecked(true);
        await(() -> {
            try { return stored().contains("zenleza_double_tap_sleep=1"); } catch (Exception e) { return false; }
        });
    }

    @Test
    public void aLockedSwitchStaysLockedInARefinedSearch() throws Exception {
        SettingsActivity home = open(null);
        AppSearch search = find(home.getWindow().getDecorView(), AppSearch.class);
        search.open();
        find(search, android.widget.EditText.class).setText("feed");
        await(() -> switchOf(search, "Hide feed ads") != null);
        Switch locked = switchOf(search, "Hide feed ads");
        find(search, android.widget.EditText.class).setText("feed ads");
        search.stateChanged("zenleza_google_feed_ads");
        assertFalse(locked.isEnabled());
    }
}
