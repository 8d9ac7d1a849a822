package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class MediaSortPolicyTest {
    private static final List<String> FILES = Arrays.asList("external", "file");

    /** Stands in for the media provider and keeps the arguments of the last query. */
    public static class Media extends ContentProvider {
        static Bundle last;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, Bundle args,
                CancellationSignal cancel) {
            last = args;
            return new MatrixCursor(new String[] {"_id"});
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void filesQueriesOfMediaGetTheNewestFirst() throws Throwable {
        Robolectric.setupContentProvider(Media.class, "media");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putInt(resolver, "zenleza_files_sort", 1);
        Xp.attach(new XposedModule() {});
        FilesSort.install(getClass().getClassLoader());
        Bundle args = new Bundle();
        args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] {"_display_name"});
        XposedModule.invoke(ContentResolver.class.getMethod("query", Uri.class, String[].class,
                Bundle.class, CancellationSignal.class), resolver,
                Uri.parse("content://media/external/images/media"), null, args, null);
        assertEquals(MediaSortPolicy.NEWEST_FIRST,
                Media.last.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER));
        assertNull(Media.last.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS));
    }

    @Test
    public void aComparatorSortOfFilesTurnsNewestFirstAndANaturalOneIsLeftAlone() throws Throwable {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "zenleza_files_sort", 1);
        Xp.attach(new XposedModule() {});
        FilesSort.install(getClass().getClassLoader());
        File dir = Files.createTempDirectory("files").toFile();
        File older = new File(dir, "a"), newer = new File(dir, "b");
        older.createNewFile();
        newer.createNewFile();
        older.setLastModified(1_000_000L);
        List<File> listing = new ArrayList<>(Arrays.asList(older, newer));
        XposedModule.invoke(ArrayList.class.getMethod("sort", Comparator.class), listing,
                Comparator.naturalOrder());
        assertEquals(Arrays.asList(newer, older), listing);
        XposedModule.invoke(ArrayList.class.getMethod("sort", Comparator.class), listing,
                (Object) null);
        assertEquals(Arrays.asList(older, newer), listing);
    }

    @Test
    public void anOrderedListingTurnsNewestFirstAndKeepsItsLimit() {
        assertEquals(MediaSortPolicy.NEWEST_FIRST, MediaSortPolicy.order("media", FILES, null,
                false, null, false, "_display_name ASC"));
        assertEquals(MediaSortPolicy.NEWEST_FIRST + " LIMIT 20 OFFSET 40",
                MediaSortPolicy.order("media", Arrays.asList("external_primary", "audio", "media"),
                        new String[] {"_id"}, false, "is_music=1", false,
                        "title LIMIT 20 OFFSET 40"));
    }

    @Test
    public void queriesWhoseRowsOrPagesWouldBreakAreLeftAlone() {
        assertNull(MediaSortPolicy.order("downloads", FILES, null, false, null, false, "title"));
        assertNull(MediaSortPolicy.order("media", Arrays.asList("external", "file", "12"), null,
                false, null, false, "title"));
        assertNull(MediaSortPolicy.order("media", Arrays.asList("external", "audio", "albums"),
                null, false, null, false, "album"));
        assertNull(MediaSortPolicy.order("media", FILES, null, true, null, false, "title"));
        assertNull(MediaSortPolicy.order("media", FILES, null, false, null, true, "title"));
        assertNull(MediaSortPolicy.order("media", FILES, null, false,
                "1) GROUP BY (bucket_id", false, "title"));
        assertNull(MediaSortPolicy.order("media", FILES, new String[] {"COUNT(*)"}, false, null,
                false, "title"));
        assertNull(MediaSortPolicy.order("media", FILES, null, false, null, false,
                "date_modified  DESC LIMIT 5"));
    }
}
