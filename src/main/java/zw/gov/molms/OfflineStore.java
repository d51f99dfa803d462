/*
 * Caches fetched HTML pages as files in app storage, with a JSON index in shared preferences that
 * maps each URL to its page title, so pages can be listed and reopened offline. It also stores a
 * salted password hash so a login can be checked without a connection. save writes the file before
 * updating the index, and load and listJson read only through that index. Page methods lock on one
 * object, but the login, home and until settings go straight to the same preferences without it.
 */
package zw.gov.molms;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores cached pages (raw HTML) on internal storage plus a url->title index,
 * so pages visited while online remain readable with no connection.
 */
final class OfflineStore {

    /**
     * One file per cached page lives in this folder under the app's files directory.
     */
    private final File dir;
    private final SharedPreferences sp;
    /**
     * Held across each file write and its index update so load, listJson and clearPages never see
     * one without the other.
     */
    private final Object lock = new Object();

    private static final int MAX_PAGES = 120;
    private static final Pattern TITLE =
            Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    OfflineStore(Context ctx) {
        Context app = ctx.getApplicationContext();
        dir = new File(app.getFilesDir(), "pages");
        if (!dir.exists()) dir.mkdirs();
        sp = app.getSharedPreferences("molms_offline", Context.MODE_PRIVATE);
    }

    /**
     * A missing or unparsable index gives an empty object, so the cache looks empty instead of
     * throwing; any leftover files stay until clearPages.
     */
    private JSONObject index() {
        try {
            return new JSONObject(sp.getString("index", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The same URL always maps to the same name: 20 SHA-1 bytes become 40 hex characters plus
     * ".html". If hashing throws, the hex of String.hashCode is used instead.
     */
    private static String fileName(String url) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.append(".html").toString();
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode()) + ".html";
        }
    }

    /**
     * Takes the first title element, collapses whitespace runs to single spaces and trims. A
     * result over 120 characters keeps its first 120; a missing or blank title returns the
     * fallback, which save passes as the URL.
     */
    private static String titleOf(String html, String fallback) {
        Matcher m = TITLE.matcher(html);
        if (m.find()) {
            String t = m.group(1).replaceAll("\\s+", " ").trim();
            if (!t.isEmpty()) return t.length() > 120 ? t.substring(0, 120) : t;
        }
        return fallback;
    }

    void save(String url, String html) {
        synchronized (lock) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(new File(dir, fileName(url)));
                out.write(html.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // On a failed write the index is left alone, so load, which checks the index
                // first, never returns a partial file.
                return;
            } finally {
                if (out != null) try { out.close(); } catch (IOException ignored) {}
            }
            JSONObject idx = index();
            try {
                // most-recent at the end of key order
                idx.remove(url);
                idx.put(url, titleOf(html, url));
                // evict oldest beyond MAX_PAGES
                while (idx.length() > MAX_PAGES) {
                    Iterator<String> it = idx.keys();
                    if (!it.hasNext()) break;
                    String oldest = it.next();
                    File f = new File(dir, fileName(oldest));
                    if (f.exists()) f.delete();
                    idx.remove(oldest);
                }
            } catch (JSONException ignored) {}
            sp.edit().putString("index", idx.toString()).apply();
        }
    }

    /** Returns the cached full HTML for a url, or null if not cached. */
    String load(String url) {
        synchronized (lock) {
            // A page counts only if the index lists it; a file with no index entry is ignored.
            if (!index().has(url)) return null;
            File f = new File(dir, fileName(url));
            if (!f.isFile()) return null;
            InputStream in = null;
            try {
                in = new FileInputStream(f);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            } finally {
                if (in != null) try { in.close(); } catch (IOException ignored) {}
            }
        }
    }

    /** [{"url":..,"title":..}, ...] oldest first. */
    String listJson() {
        synchronized (lock) {
            JSONArray arr = new JSONArray();
            JSONObject idx = index();
            Iterator<String> it = idx.keys();
            while (it.hasNext()) {
                String k = it.next();
                try {
                    JSONObject o = new JSONObject();
                    o.put("url", k);
                    // Uses the URL when the stored title can't be read as a string.
                    o.put("title", idx.optString(k, k));
                    arr.put(o);
                } catch (JSONException ignored) {}
            }
            return arr.toString();
        }
    }

    void clearPages() {
        synchronized (lock) {
            File[] files = dir.listFiles();
            // Deletes every file in the folder and the index, but keeps the remembered login and
            // the home and until values.
            if (files != null) for (File f : files) f.delete();
            sp.edit().remove("index").apply();
        }
    }

    /* ---------- remembered login (for offline unlock) ---------- */

    private static byte[] hash(String pass, byte[] salt) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // PBKDF2 with 50000 iterations and a 256-bit key gives a 32-byte hash.
        PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, 50000, 256);
        return f.generateSecret(spec).getEncoded();
    }

    /**
     * Only one login is kept; each call picks a fresh 16-byte salt and overwrites the last. Any
     * exception, such as a null username, is swallowed and leaves the previous values.
     */
    void rememberLogin(String username, String password, String uid) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] h = hash(password, salt);
            sp.edit()
                    .putString("cu", username.trim().toLowerCase(Locale.ROOT))
                    .putString("cs", Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString("ch", Base64.encodeToString(h, Base64.NO_WRAP))
                    .putString("cid", uid == null ? "" : uid)
                    .apply();
        } catch (Exception ignored) {}
    }

    boolean verifyLogin(String username, String password) {
        String cu = sp.getString("cu", null);
        String cs = sp.getString("cs", null);
        String ch = sp.getString("ch", null);
        if (cu == null || cs == null || ch == null
                || username == null || password == null) return false;
        // Normalised the same way as rememberLogin, so " Alice " matches a stored "alice".
        if (!cu.equals(username.trim().toLowerCase(Locale.ROOT))) return false;
        try {
            byte[] expected = Base64.decode(ch, Base64.NO_WRAP);
            byte[] got = hash(password, Base64.decode(cs, Base64.NO_WRAP));
            // The password is rehashed with the stored salt and the bytes compared with
            // MessageDigest.isEqual.
            return MessageDigest.isEqual(expected, got);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Also clears home and until, but not cached pages.
     */
    void forgetLogin() {
        sp.edit().remove("cu").remove("cs").remove("ch").remove("cid")
                .remove("home").remove("until").apply();
    }

    String getHome() { return sp.getString("home", null); }
    void setHome(String path) { sp.edit().putString("home", path).apply(); }

    /**
     * Returns 0 when never set.
     */
    long getOfflineUntil() { return sp.getLong("until", 0L); }
    void setOfflineUntil(long millis) { sp.edit().putLong("until", millis).apply(); }
}
