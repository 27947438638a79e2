package world.awei.awvpn.aw;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION;
import static android.view.View.FIND_VIEWS_WITH_TEXT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import world.awei.awvpn.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = PrivateBrowserActivityTest.ShadowGeolocation.class)
public class PrivateBrowserActivityTest {
    /** Robolectric has no WebView provider behind GeolocationPermissions; the base class's clearAll does nothing. */
    @Implements(GeolocationPermissions.class)
    public static class ShadowGeolocation {
        @Implementation protected static GeolocationPermissions getInstance() {
            return ReflectionHelpers.callConstructor(GeolocationPermissions.class);
        }
    }

    private PrivateBrowserActivity a;

    @Before public void reset() { PrivateBrowserSession.instance = null; PrivateBrowserSession.receiverRegistered = false; }

    private org.robolectric.android.controller.ActivityController<PrivateBrowserActivity> ctl;

    private PrivateBrowserSession open() {
        ctl = Robolectric.buildActivity(PrivateBrowserActivity.class).setup();
        a = ctl.get();
        ShadowLooper.idleMainLooper();
        return PrivateBrowserSession.instance;
    }

    private ShadowWebView web() { return shadowOf(PrivateBrowserSession.instance.currentTab.webView); }

    private void click(View v) { v.performClick(); ShadowLooper.idleMainLooper(); }

    private void go(String typed) {
        ((EditText) a.findViewById(R.id.browser_address)).setText(typed);
        click(a.findViewById(R.id.browser_go));
    }

    private static View find(Dialog d, int textRes, String text, int flag) {
        ArrayList<View> out = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(out, text != null ? text : d.getContext().getString(textRes), flag);
        return out.isEmpty() ? null : out.get(0);
    }

    /** Saves the open bookmark editor under a new title, or deletes it. */
    private void edit(String title) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (title != null) ((EditText) d.findViewById(R.id.bookmark_title)).setText(title);
        click(d.getButton(title != null ? BUTTON_POSITIVE : BUTTON_NEUTRAL));
    }

    @Test public void addressBarAndNavigation() {
        open();
        assertEquals("https://www.google.com/", web().getLastLoadedUrl());
        go("http://example.com/a");
        assertEquals("https://example.com/a", web().getLastLoadedUrl());
        go("private browsing");
        assertEquals("https://www.google.com/search?q=private+browsing", web().getLastLoadedUrl());
        go("file:///sdcard/x");
        assertEquals("https://www.google.com/search?q=private+browsing", web().getLastLoadedUrl());
        assertEquals(a.getString(R.string.aw_private_browser_blocked), ShadowToast.getTextOfLatestToast());
        web().pushEntryToHistory("https://example.com/a");
        web().pushEntryToHistory("https://example.com/b");
        click(a.findViewById(R.id.browser_back));
        click(a.findViewById(R.id.browser_forward));
        click(a.findViewById(R.id.browser_reload));
        assertEquals(1, web().getGoBackInvocations());
        assertEquals(1, web().getGoForwardInvocations());
        assertEquals(1, web().getReloadInvocations());
        click(a.findViewById(R.id.browser_home));
        assertEquals("https://www.google.com/", web().getLastLoadedUrl());
    }

    @Test public void bookmarkAddedEditedOpenedAndDeleted() {
        open();
        BookmarkStore store = new BookmarkStore(a);
        go("https://example.com/p");
        click(a.findViewById(R.id.browser_bookmark_toggle));
        edit("Ex");
        assertEquals("Ex", store.findByUrl("https://example.com/p").title);

        go("https://example.org/");
        click(a.findViewById(R.id.browser_bookmarks));
        click(find(ShadowDialog.getLatestDialog(), R.string.aw_browser_bookmark_edit, null, FIND_VIEWS_WITH_CONTENT_DESCRIPTION));
        edit("Renamed");
        assertEquals(1, store.loadAll().size());
        assertEquals("Renamed", store.loadAll().get(0).title);
        // Closing the editor brings the list back, now showing the new title; a tap opens the page.
        View title = find(ShadowDialog.getLatestDialog(), 0, "Renamed", FIND_VIEWS_WITH_TEXT);
        click((View) title.getParent().getParent());
        assertEquals("https://example.com/p", web().getLastLoadedUrl());

        click(a.findViewById(R.id.browser_bookmark_toggle));
        edit(null);
        assertTrue(store.loadAll().isEmpty());
    }

    @Test public void tabsAndEndingTheSession() {
        PrivateBrowserSession s = open();
        click(a.findViewById(R.id.browser_new_tab));
        assertEquals(2, s.tabs.size());
        assertSame(s.tabs.get(1), s.currentTab);
        ViewGroup strip = a.findViewById(R.id.browser_tabs);
        click(((ViewGroup) strip.getChildAt(0)).getChildAt(0));
        assertSame(s.tabs.get(0), s.currentTab);
        click(a.findViewById(R.id.browser_new_tab));
        click(((ViewGroup) strip.getChildAt(2)).getChildAt(1));
        assertEquals(2, s.tabs.size());

        click(a.findViewById(R.id.browser_end_session));
        assertTrue(s.tabs.isEmpty());
        assertTrue(s.closing);
        assertNull(PrivateBrowserSession.instance);
        assertTrue(a.isFinishing());
    }

    @Test public void leavingTheAppEndsTheSession() {
        PrivateBrowserSession s = open();
        ctl.pause().stop();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(s.tabs.isEmpty());
        assertTrue(a.isFinishing());
    }
}
