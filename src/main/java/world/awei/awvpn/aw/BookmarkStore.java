/*
 * Keeps an ordered list of title and URL pairs as one JSON string under the "items" key of a
 * private preferences file. Every read goes through loadAll, which reparses the string and drops
 * entries that are not objects or fail the HTTPS check. add and remove load the whole list, edit
 * it in memory and write all of it back through save. The public methods are synchronized on the
 * store instance, so one load, modify and save sequence is not interleaved with another call on
 * the same instance.
 */
package world.awei.awvpn.aw;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.UrlUtils;

/** Stores HTTPS bookmarks as a JSON array in shared preferences. */
public final class BookmarkStore {
    public static final class Bookmark {
        public final String title;
        public final String url;

        public Bookmark(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    public final SharedPreferences prefs;

    public BookmarkStore(Context context) {
        this(context, "aw_browser_bookmarks");
    }

    public BookmarkStore(Context context, String storeName) {
        // Uses the application context so the store keeps no reference to a short-lived context
        // such as an Activity.
        prefs = context.getApplicationContext()
            .getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    public synchronized List<Bookmark> loadAll() {
        List<Bookmark> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                String url = object.optString("url");
                if (!UrlUtils.isValidHttpsUrl(url)) continue;
                // Titles are sanitized again on load, so stored data written elsewhere still comes
                // back trimmed and at most 120 code points long.
                out.add(new Bookmark(sanitizeTitle(object.optString("title"), url), url));
            }
        } catch (JSONException ignored) {
            // Unparseable stored data yields an empty list.
        }
        return out;
    }

    public synchronized Bookmark findByUrl(String url) {
        if (url == null) return null;
        for (Bookmark bookmark : loadAll()) {
            // Compares exact strings, so a URL that differs only in case or surrounding spaces
            // does not match.
            if (url.equals(bookmark.url)) return bookmark;
        }
        return null;
    }

    public synchronized boolean add(String title, String url) {
        // Trimming happens before validation and before the duplicate check, so a URL with
        // surrounding spaces is stored and deduplicated in its trimmed form.
        String cleanUrl = url == null ? "" : url.trim();
        if (!UrlUtils.isValidHttpsUrl(cleanUrl)) {
            throw new IllegalArgumentException("HTTPS bookmark required");
        }
        List<Bookmark> bookmarks = loadAll();
        // Walking backwards keeps the indexes valid while removing. Every existing copy of the URL
        // is dropped, and the new entry is inserted at the front, so the URL appears once and the
        // newest bookmark comes first.
        for (int i = bookmarks.size() - 1; i >= 0; i--) {
            if (cleanUrl.equals(bookmarks.get(i).url)) bookmarks.remove(i);
        }
        bookmarks.add(0, new Bookmark(sanitizeTitle(title, cleanUrl), cleanUrl));
        return save(bookmarks);
    }

    public synchronized boolean remove(String url) {
        List<Bookmark> bookmarks = loadAll();
        for (int i = bookmarks.size() - 1; i >= 0; i--) {
            // optString never returns null, so each loaded url is non-null and equals tolerates a
            // null argument, which removes nothing but still rewrites the list.
            if (bookmarks.get(i).url.equals(url)) bookmarks.remove(i);
        }
        return save(bookmarks);
    }

    public final boolean save(List<Bookmark> bookmarks) {
        JSONArray array = new JSONArray();
        try {
            for (Bookmark bookmark : bookmarks) {
                JSONObject object = new JSONObject();
                object.put("title", bookmark.title);
                object.put("url", bookmark.url);
                array.put(object);
            }
        } catch (JSONException e) {
            return false;
        }
        // commit writes synchronously and reports success, and that value becomes the result of
        // add and remove.
        return prefs.edit().putString("items", array.toString()).commit();
    }

    /** Trimmed title, falling back to the URL's host and then the URL, cut to 120 code points. */
    public static String sanitizeTitle(String title, String url) {
        String clean = title == null ? "" : title.trim();
        // A blank title takes the URL's host, and the whole URL is used if there is no host.
        if (clean.isEmpty()) clean = Uri.parse(url).getHost();
        if (clean == null || clean.isEmpty()) clean = url;
        // Counting code points rather than chars keeps surrogate pairs whole: a title of 121 emoji
        // is 242 chars long and is cut after the 120th emoji, at char offset 240.
        if (clean.codePointCount(0, clean.length()) > 120) {
            int limit = clean.offsetByCodePoints(0, 120);
            clean = clean.substring(0, limit);
        }
        return clean;
    }
}
