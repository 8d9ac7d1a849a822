package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChromeCosmeticTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aHostGetsGenericAndItsOwnRulesLessItsExceptions() throws Exception {
        try (FileOutputStream out = new FileOutputStream(Cosmetic.file(app))) {
            out.write(("G\t.ad-box\nG\t.banner\nS\tnews.com\t#top-ad\nX\tnews.com\t.banner\n"
                    + "N\tquiet.org\t-\n").getBytes(StandardCharsets.UTF_8));
        }
        List<String> generic = Collections.singletonList(Cosmetic.generic(app, "0")
                .getString("rules"));

        String news = String.join("", ChromeCosmetic.sheets(generic,
                Cosmetic.host(app, "m.news.com")));
        assertTrue(news.contains(".ad-box{display:none!important}"));
        assertTrue(news.contains("#top-ad{display:none!important}"));
        assertFalse(news.contains(".banner"));
        // A generichide exception leaves the host with its own rules only: none here.
        assertEquals(0, ChromeCosmetic.sheets(generic, Cosmetic.host(app, "quiet.org")).size());

        String script = ChromeCosmetic.script(0, "#top-ad{display:none!important}\n");
        assertTrue(script.startsWith("javascript:"));
        assertFalse(script.substring(11).contains("#"));
        assertTrue(script.contains("%23top-ad"));
    }
}
