/*
 * Drives MainActivity under Robolectric, reading what its WebView loaded through ShadowWebView and
 * going offline by clearing the shadow ConnectivityManager's active network. launch builds a fresh
 * activity and returns its App bridge. launchOffline first seeds a login, a deadline one minute
 * ahead and two saved pages, then goes offline, so each offline test starts from known state.
 * Seeding goes through a second OfflineStore on the same application context, and the tests rely
 * on the activity's own store seeing those writes.
 */
package zw.gov.molms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The start URL when no home is stored.
     */
    private static final String HOME = BuildConfig.MOLMS_URL + "/";
    private final Context app = RuntimeEnvironment.getApplication();
    private final OfflineStore store = new OfflineStore(app);
    private final ConnectivityManager cm =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private WebView web;
    private ShadowWebView shadow;

    private MainActivity.App launch() {
        // setup runs onCreate, so the start page has already been opened when this returns.
        web = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.web);
        shadow = shadowOf(web);
        return (MainActivity.App) shadow.getJavascriptInterface("App");
    }

    private MainActivity.App launchOffline() {
        store.rememberLogin("User", "secret", "7");
        store.setOfflineUntil(System.currentTimeMillis() + 60_000);
        store.save(HOME, "<title>Home</title>");
        store.save(HOME + "b", "<title>B</title>");
        // With no active network the activity's online() is false.
        shadowOf(cm).setActiveNetworkInfo(null);
        return launch();
    }

    @Test
    public void opensStartPageWithStoredHome() {
        launch();
        assertEquals(HOME, shadow.getLastLoadedUrl());
        store.setHome("/dash");
        // A second launch builds a new activity, which reads the home stored just before.
        launch();
        assertEquals(HOME + "dash", shadow.getLastLoadedUrl());
    }

    @Test
    public void savesOwnPagesReadOnline() {
        launch();
        WebViewClient client = shadow.getWebViewClient();
        // Kept so the network can be restored after the offline check.
        NetworkInfo net = cm.getActiveNetworkInfo();
        // A foreign host online and an own page offline must both skip evaluateJavascript, which
        // the null at the assertion below confirms.
        client.onPageFinished(web, "https://other.example/");
        shadowOf(cm).setActiveNetworkInfo(null);
        client.onPageFinished(web, HOME + "shown-offline");
        assertNull(shadow.getLastEvaluatedJavascript());

        shadowOf(cm).setActiveNetworkInfo(net);
        client.onPageFinished(web, HOME + "a");
        // The callback gets a JSON string literal with escaped quotes, and the stored HTML must
        // have them unescaped.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"<title>A \\\"1\\\"</title>\"");
        assertEquals("<title>A \"1\"</title>", store.load(HOME + "a"));
    }

    @Test
    public void showsSavedCopyOfflineOnlyOnceUnlocked() {
        MainActivity.App page = launchOffline();
        assertEquals(MainActivity.OFFLINE_PAGE, shadow.getLastLoadedUrl());
        // True means the activity handled the link itself; while still locked it loads the offline
        // page, so no data load happens.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, HOME + "b"));
        assertNull(shadow.getLastLoadDataWithBaseURL());

        // The name differs from the stored "User" in case and spaces, yet unlock succeeds, so
        // verifyLogin is expected to trim and case-fold it.
        assertTrue(page.unlock(" user ", "secret"));
        // unlock posts open to the main looper, and idling runs it.
        ShadowLooper.idleMainLooper();
        assertEquals(HOME, shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<title>Home</title>", shadow.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void unlockRefusesWrongPasswordAndPassedDeadline() {
        MainActivity.App page = launchOffline();
        assertFalse(page.unlock("user", "wrong"));
        // With the deadline moved into the past, the right password is still refused.
        store.setOfflineUntil(System.currentTimeMillis() - 1);
        assertFalse(page.unlock("user", "secret"));
    }

    @Test
    public void listsSavedPagesOnceUnlockedAndOpensThem() throws Exception {
        MainActivity.App page = launchOffline();
        assertNull(page.listJson());
        page.unlock("user", "secret");
        JSONArray list = new JSONArray(page.listJson());
        // The list is oldest first, so Home, saved first, is entry 0 and b is entry 1.
        assertEquals("Home", list.getJSONObject(0).getString("title"));
        assertEquals(HOME + "b", list.getJSONObject(1).getString("url"));

        // Once unlocked, an offline link opens the saved copy instead of the offline page.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, HOME + "b");
        assertEquals("<title>B</title>", shadow.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void pageRemembersAndForgetsLogin() {
        MainActivity.App page = launch();
        page.rememberLogin("user", "secret", "7");
        page.setHome("/dash");
        // Each bridge call is expected to reach the store unchanged.
        page.setOfflineUntil(42L);
        assertTrue(store.verifyLogin("user", "secret"));
        assertEquals("/dash", store.getHome());
        assertEquals(42L, store.getOfflineUntil());
        page.forgetLogin();
        assertFalse(store.verifyLogin("user", "secret"));
    }
}
