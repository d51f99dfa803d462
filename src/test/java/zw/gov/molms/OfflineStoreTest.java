/*
 * Checks OfflineStore on its own: the cap on saved pages, how list titles are derived from saved
 * HTML, and which data clearPages and forgetLogin drop.
 */
package zw.gov.molms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final OfflineStore store = new OfflineStore(app);

    private String title(String html) throws Exception {
        // Every call saves under the same URL "u", overwriting it, so the list holds just this one
        // entry.
        store.save("u", html);
        return new JSONArray(store.listJson()).getJSONObject(0).getString("title");
    }

    @Test
    public void evictsOldestPastOneHundredTwentyPages() {
        for (int i = 0; i < 120; i++) store.save("p" + i, "page " + i);
        // Re-saving p0 makes it the newest, so saving p120 past the 120-page cap evicts p1, the
        // oldest left, and the file count stays 120.
        store.save("p0", "page 0 again");
        store.save("p120", "page 120");
        assertNull(store.load("p1"));
        assertEquals("page 0 again", store.load("p0"));
        assertEquals(120, new File(app.getFilesDir(), "pages").list().length);
    }

    @Test
    public void titleIsFoldedCutOrFallsBackToUrl() throws Exception {
        // The tag matches in any case, runs of whitespace fold to one space and the ends are
        // trimmed.
        assertEquals("A B", title("<TITLE>\n A \t B </TITLE>"));
        // A 130-character title is cut to 120.
        assertEquals(120, title("<title>" + "x".repeat(130) + "</title>").length());
        // A blank title falls back to the page URL.
        assertEquals("u", title("<title> </title>"));
        assertNull(store.load("not-saved"));
    }

    @Test
    public void clearPagesKeepsLoginAndForgetLoginDropsHomeAndDeadline() {
        store.rememberLogin("user", "secret", "7");
        store.setHome("/dash");
        store.setOfflineUntil(42L);
        store.clearPages();
        assertTrue(store.verifyLogin("user", "secret"));
        store.forgetLogin();
        assertFalse(store.verifyLogin("user", "secret"));
        // Besides the login, forgetLogin clears the home and resets the deadline to 0.
        assertNull(store.getHome());
        assertEquals(0L, store.getOfflineUntil());
    }
}
