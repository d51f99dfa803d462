/*
 * Hosts the web app in a WebView, saves each of the app's own pages as it is read online, and
 * shows saved copies offline. onCreate wires up the WebView. The chrome client drives the progress
 * bar. The view client sends every link through open when offline and, when online, pulls each
 * finished page's HTML into OfflineStore. The App bridge lets pages record the login, home path
 * and offline deadline, and lets the offline page call unlock. The unlocked flag is written by the
 * bridge and read by open to decide whether saved copies may be shown.
 */
package zw.gov.molms;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;

/** Shows the web app; pages read online are kept and shown offline once the login is verified. */
public class MainActivity extends Activity {

    /**
     * Asset page loaded whenever the device is offline and no saved copy can be shown.
     */
    static final String OFFLINE_PAGE = "file:///android_asset/offline.html";

    private OfflineStore store;
    private WebView web;
    /**
     * Volatile because App methods run on the WebView's JavaScript bridge thread while open reads
     * the flag on the UI thread; a failed unlock sets it back to false.
     */
    private volatile boolean unlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        store = new OfflineStore(this);
        web = findViewById(R.id.web);
        final ProgressBar progress = findViewById(R.id.progress);
        final SwipeRefreshLayout swipe = findViewById(R.id.swipe);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Registered before the first load so window.App already exists on the start page.
        web.addJavascriptInterface(new App(), "App");
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                // The bar shows while loading, for example at 60, and hides at 100.
                progress.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Online, returning false lets the WebView navigate itself; offline, open handles
                // the link and true stops the WebView from fetching it.
                if (online()) return false;
                open(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipe.setRefreshing(false);
                // Only pages under MOLMS_URL plus a slash are saved, and only while online, so the
                // asset page, other hosts and saved copies replayed offline are never stored.
                if (!online() || !url.startsWith(BuildConfig.MOLMS_URL + "/")) return;
                // The html arrives as a JSON string literal.
                view.evaluateJavascript("document.documentElement.outerHTML", value -> {
                    try {
                        // Wrapping the literal in brackets lets JSONArray unescape it, for example
                        // "\"<b>\"" becomes <b>; a result that does not parse is dropped.
                        store.save(url, new JSONArray("[" + value + "]").getString(0));
                    } catch (JSONException ignored) {}
                });
            }
        });
        swipe.setOnRefreshListener(web::reload);
        open(startUrl());
    }

    private String startUrl() {
        String home = store.getHome();
        // A stored home such as "/dash" gives MOLMS_URL + "/dash"; with none the start page is
        // MOLMS_URL + "/".
        return BuildConfig.MOLMS_URL + (home == null ? "/" : home);
    }

    private boolean online() {
        NetworkInfo n = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network counts as offline.
        return n != null && n.isConnected();
    }

    /** Online the page itself; offline its saved copy once unlocked, else the offline page. */
    private void open(String url) {
        if (online()) {
            web.loadUrl(url);
            return;
        }
        // Even when unlocked, load gives null for a URL never saved, which falls back to the
        // offline page.
        String html = unlocked ? store.load(url) : null;
        if (html == null) web.loadUrl(OFFLINE_PAGE);
        else web.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
    }

    /** The calls of the web app's pages and of the offline page, as window.App. */
    final class App {
        @JavascriptInterface
        public void rememberLogin(String user, String pass, String uid) { store.rememberLogin(user, pass, uid); }

        @JavascriptInterface
        public void setHome(String path) { store.setHome(path); }

        @JavascriptInterface
        public void setOfflineUntil(long millis) { store.setOfflineUntil(millis); }

        @JavascriptInterface
        public void forgetLogin() { store.forgetLogin(); }

        @JavascriptInterface
        public void clearPages() { store.clearPages(); }

        /** Unlocks offline reading and opens the start page; false leaves it locked. */
        @JavascriptInterface
        public boolean unlock(String user, String pass) {
            // Both a matching login and a deadline still in the future, in epoch milliseconds, are
            // needed.
            unlocked = store.verifyLogin(user, pass)
                    && System.currentTimeMillis() < store.getOfflineUntil();
            // Posted because bridge calls arrive off the UI thread, and the WebView must be driven
            // from it.
            if (unlocked) web.post(() -> open(startUrl()));
            return unlocked;
        }

        /** The saved pages, oldest first; null while locked. */
        @JavascriptInterface
        public String listJson() { return unlocked ? store.listJson() : null; }
    }
}
