package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher3.folder.Folder;
import com.android.launcher3.model.data.FolderInfo;

import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrivacyFoldersTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity launcher;

    @Before
    public void launcher() {
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
        LauncherFeatures.activity = new WeakReference<>(launcher);
    }

    @After
    public void gone() {
        LauncherFeatures.activity = new WeakReference<>(null);
        Settings.Secure.putString(app.getContentResolver(), PrivacyFolders.KEY, null);
        Settings.Secure.putString(app.getContentResolver(), PrivacyLock.ENABLED_KEY, null);
        PrivacyFolders.changed();
    }

    private void lock(String keys) {
        Settings.Secure.putString(app.getContentResolver(), PrivacyFolders.KEY, keys);
        PrivacyFolders.changed();
    }

    private Intent asked() {
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void lockedFolderOpensOnlyAfterTheCheckAndUntilItCloses() throws Throwable {
        Xp.attach(new XposedModule() {});
        PrivacyFolders.install(getClass().getClassLoader());
        Method open = Folder.class.getMethod("animateOpen");
        Method close = Folder.class.getMethod("closeComplete", boolean.class);
        Folder folder = new Folder(launcher);
        folder.mInfo = new FolderInfo(7, "Work");
        lock("h:7");

        XposedModule.invoke(open, folder);
        assertEquals(0, folder.opens);
        Intent check = asked();
        assertEquals(PrivacyLock.MENU_ACTIVITY, check.getComponent().getClassName());
        assertEquals("folder", check.getStringExtra("zenleza_mode"));
        assertEquals("h:7", check.getStringExtra("zenleza_folder"));
        assertEquals("Work", check.getStringExtra("zenleza_folder_name"));

        // An answer with another token opens nothing; our app's answer opens the folder.
        app.sendBroadcast(new Intent(PrivacyFolders.ACTION_OK).putExtra("zenleza_token", "forged"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, folder.opens);
        app.sendBroadcast(new Intent(PrivacyFolders.ACTION_OK)
                .putExtra("zenleza_token", check.getStringExtra("zenleza_token")));
        ShadowLooper.idleMainLooper();
        assertEquals(1, folder.opens);
        XposedModule.invoke(open, folder);
        assertEquals(2, folder.opens);

        // Closed, without the grace period, it is locked again.
        XposedModule.invoke(close, folder, true);
        XposedModule.invoke(open, folder);
        assertEquals(2, folder.opens);
        assertEquals("h:7", asked().getStringExtra("zenleza_folder"));
    }

    @Test
    public void keysAndTheLockedList() {
        assertTrue(PrivacyFolders.validKey("h:7"));
        assertFalse(PrivacyFolders.validKey(null));
        assertFalse(PrivacyFolders.validKey("h:7' ; rm -r /"));

        Object drawer = new Object();
        DrawerFolders.folderIds.put(drawer, 3);
        assertEquals("d:3", PrivacyFolders.key(drawer));
        assertEquals("h:12", PrivacyFolders.key(new FolderInfo(12, "Home")));
        assertNull(PrivacyFolders.key(new FolderInfo(-1, "Not saved yet")));

        lock("h:12,d:3,x:1, none");
        assertEquals(2, PrivacyFolders.locked(app).size());
        Settings.Secure.putString(app.getContentResolver(), PrivacyLock.ENABLED_KEY, "0");
        PrivacyFolders.changed();
        assertEquals(Collections.emptySet(), PrivacyFolders.locked(app));
    }

    @Test
    public void drawerMenuRowLocksAndUnlocksThroughOurApp() {
        Object drawer = new Object();
        DrawerFolders.folderIds.put(drawer, 4);
        LinearLayout menu = new LinearLayout(launcher);
        int[] dismissed = {0};
        Runnable dismiss = () -> dismissed[0]++;

        PrivacyFolders.addDrawerRow(menu, drawer, dismiss);
        ViewGroup row = (ViewGroup) menu.getChildAt(0);
        assertEquals("Lock folder", ((TextView) row.getChildAt(1)).getText().toString());
        row.performClick();
        assertEquals(1, dismissed[0]);
        Intent lock = asked();
        assertEquals("lockfolder", lock.getStringExtra("zenleza_mode"));
        assertEquals("d:4", lock.getStringExtra("zenleza_folder"));

        lock("d:4");
        menu.removeAllViews();
        PrivacyFolders.addDrawerRow(menu, drawer, dismiss);
        row = (ViewGroup) menu.getChildAt(0);
        assertEquals("Unlock folder", ((TextView) row.getChildAt(1)).getText().toString());
        row.performClick();
        assertEquals("unlockfolder", asked().getStringExtra("zenleza_mode"));
    }
}
