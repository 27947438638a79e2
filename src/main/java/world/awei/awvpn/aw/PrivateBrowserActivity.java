/*
 * Runs an in-app browser whose tabs and WebViews are held by a PrivateBrowserSession obtained in onCreate.
 * The activity attaches a listener to that session, and every onChanged call runs syncFromSession,
 * which moves the current tab's WebView into the container and refreshes the address bar,
 * progress, navigation buttons and tab strip. Bookmarks live in a BookmarkStore and are shown or
 * edited through a sheet and a dialog built in code, each held in a field so that closing can
 * dismiss them. finish asks the session to close and really finishes only when onClosed arrives,
 * while leaveSession detaches without closing it. The finishing, active and closing flags gate every
 * user action.
 */
package world.awei.awvpn.aw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import unnamed.LocaleManager;
import androidx.core.content.ContextCompat;
import unnamed.UiUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.content.res.AppCompatResources;
import unnamed.BaseActivity;
import unnamed.UrlUtils;
import unnamed.ThemeSwitcher;
import androidx.core.widget.ImageViewCompat;
import androidx.appcompat.app.AppCompatDelegate;
import unnamed.Concealment;

import world.awei.awvpn.AwApplication;
import world.awei.awvpn.R;

/** Private browser with tabs and bookmarks. */
public class PrivateBrowserActivity extends BaseActivity {
    /**
     * onCreate checks for this subclass to read night mode from the "browser_dark" preference and
     * to refuse to start when AwApplication.isolatedBrowserProcess is false.
     */
    public static class Isolated extends PrivateBrowserActivity { }
    /**
     * Stays null when Isolated exits early or obtainSession throws, which is why leaveSession,
     * finish, onDestroy and the new-tab button check it.
     */
    private PrivateBrowserSession session;
    private BookmarkStore bookmarks;
    private EditText addressBar;
    private ProgressBar progressBar;
    private View errorView;
    private WebView webView;
    /**
     * The sheet currently shown, or null; onSheetDismissed clears it only when the dismissed sheet
     * is still this one, so a late dismissal of an older sheet cannot drop a newer one.
     */
    private com.google.android.material.bottomsheet.BottomSheetDialog bookmarksSheet;
    /**
     * Cleared in onEditDialogDismissed under the same same-instance rule as bookmarksSheet.
     */
    private androidx.appcompat.app.AlertDialog editDialog;
    /**
     * Set once, by finish or by onClosed, and never reset; after that, loads, bookmark changes and
     * new dialogs are all refused.
     */
    private boolean finishing;
    /**
     * Copied from session.active on each sync and forced to false by finish; navigation, loading
     * and the bookmark toggle work only while it is true.
     */
    private boolean active;
    /**
     * Set only by leaveSession, so that onDestroy detaches from the session instead of closing it.
     */
    private boolean closing;
    /**
     * Signature of the tab strip as last drawn; it starts empty, so the first renderTabs call
     * always builds the strip.
     */
    private String lastTabsState = "";
    /**
     * Tab shown at the previous sync; comparing it with the current tab limits the strip scroll to
     * real selection changes.
     */
    private PrivateBrowserSession.Tab selectedTab;

    /**
     * Only the Done action saves; returning false for any other action lets the field handle it
     * normally.
     */
    private static boolean handleSubmitAction(View.OnClickListener submit, EditText titleInput, TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) return false;
        submit.onClick(titleInput);
        return true;
    }

    private static void dismissSheet(com.google.android.material.bottomsheet.BottomSheetDialog s, View v) { s.dismiss(); }

    /**
     * These static helpers give the anonymous SessionListener in onCreate access to this
     * activity's method and fields.
     */
    private static void syncActivity(PrivateBrowserActivity a) { a.syncFromSession(); }

    private static androidx.appcompat.app.AlertDialog getEditDialog(PrivateBrowserActivity a) { return a.editDialog; }

    private static com.google.android.material.bottomsheet.BottomSheetDialog getBookmarksSheet(PrivateBrowserActivity a) { return a.bookmarksSheet; }

    /**
     * The URL comes from the bookmark captured when the editor opened, so renaming never moves a
     * bookmark to another page. On failure the dialog stays open with the typed title, and the
     * toggle is refreshed only after a successful save.
     */
    private void saveBookmark(EditText titleInput, BookmarkStore.Bookmark existing, androidx.appcompat.app.AlertDialog dialog, View v) {
        if (finishing) return;
        boolean saved = bookmarks.add(titleInput.getText().toString(), existing.url);
        Toast.makeText(this, saved ? R.string.aw_browser_bookmark_saved : R.string.aw_browser_bookmark_error, Toast.LENGTH_SHORT).show();
        if (saved) { updateBookmarkToggle(); dialog.dismiss(); }
    }

    /**
     * Removal is keyed by URL alone; as with saving, the dialog closes only when the store reports
     * success.
     */
    private void deleteBookmark(BookmarkStore.Bookmark bookmark, androidx.appcompat.app.AlertDialog dialog, View v) {
        if (finishing) return;
        boolean deleted = bookmarks.remove(bookmark.url);
        Toast.makeText(this, deleted ? R.string.aw_browser_bookmark_deleted : R.string.aw_browser_bookmark_error, Toast.LENGTH_SHORT).show();
        if (deleted) { updateBookmarkToggle(); dialog.dismiss(); }
    }

    /**
     * The handlers are attached once the dialog is shown, and they dismiss it only on success. The
     * delete handler is attached only when editing is true, matching showBookmarkEditor, which
     * calls builder.setNeutralButton only in that case.
     */
    private void onEditDialogShown(EditText titleInput, BookmarkStore.Bookmark existing, androidx.appcompat.app.AlertDialog dialog, boolean editing, DialogInterface d) {
        View.OnClickListener submit = v -> saveBookmark(titleInput, existing, dialog, v);
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(submit);
        titleInput.setOnEditorActionListener((v, actId, evt) -> handleSubmitAction(submit, titleInput, v, actId, evt));
        if (editing) {
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> deleteBookmark(existing, dialog, v));
        }
    }

    /**
     * showBookmarkEditor may already have replaced editDialog with a newer dialog, hence the
     * identity check. returnToBookmarks reopens the list only for editors started from the sheet,
     * and never while finishing.
     */
    private void onEditDialogDismissed(androidx.appcompat.app.AlertDialog dialog, boolean returnToBookmarks, DialogInterface d) {
        if (editDialog == dialog) editDialog = null;
        if (!returnToBookmarks || finishing) return;
        showBookmarks();
    }

    /**
     * The browser_close button detaches from the session through leaveSession, while
     * browser_end_session below goes through finish, which closes the session.
     */
    private void onBrowserCloseClick(View view) { leaveSession(); }

    private void onEndSessionClick(View view) { finish(); }

    /**
     * The new tab appears through the session's onChanged callback, not here.
     */
    private void onNewTabClick(View view) { if (session != null) session.openNewTab(); }

    /**
     * Each tab slot is 160dp wide plus a 6dp margin, 166dp in all, and adding 80dp reaches the
     * middle of the tab. With density 2, index 3 and a 720px strip: 996 − 360 + 160 = 796px, so
     * that tab is centred; near the start the target is negative and is clamped to 0.
     */
    private void scrollTabIntoView(android.widget.HorizontalScrollView strip, int selected) {
        int target = dp(selected * 166) - strip.getWidth() / 2 + dp(80);
        strip.smoothScrollTo(Math.max(0, target), 0);
    }

    /**
     * Selecting or closing only changes the session; the strip and the WebView are redrawn when
     * onChanged triggers syncFromSession.
     */
    private void onTabSelected(PrivateBrowserSession.Tab tab, View v) { session.selectTab(tab); }

    private void onTabClosed(PrivateBrowserSession.Tab tab, View v) { session.closeTab(tab); }

    /**
     * The sheet is dismissed before loading so the page is visible; taps are ignored once the
     * session is inactive or the activity is finishing.
     */
    private void onBookmarkClick(com.google.android.material.bottomsheet.BottomSheetDialog s, BookmarkStore.Bookmark bookmark, View v) {
        if (!active || finishing) return;
        s.dismiss();
        loadUrl(bookmark.url);
    }

    /**
     * returnToBookmarks is true, so closing this editor reopens the list it came from.
     */
    private void onBookmarkEditClick(BookmarkStore.Bookmark bookmark, View v) { showBookmarkEditor(bookmark, true); }

    /**
     * bookmarkCurrentPage opens the editor with returnToBookmarks false, so the sheet does not
     * come back afterwards.
     */
    private void onAddBookmarkClick(com.google.android.material.bottomsheet.BottomSheetDialog s, View v) { s.dismiss(); bookmarkCurrentPage(); }

    private void onSheetDismissed(com.google.android.material.bottomsheet.BottomSheetDialog s, DialogInterface d) { if (bookmarksSheet == s) bookmarksSheet = null; }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is chosen before super.onCreate and before the layout is inflated.
        if (this instanceof Isolated) {
            AppCompatDelegate.setDefaultNightMode(Concealment.call(this, "status", null).getBoolean("browser_dark", true)
                    ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            ThemeSwitcher.applySavedNightMode(this);
        }
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the browser window out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.aw_activity_private_browser);
        UiUtils.setupWindow(this);

        addressBar = (EditText) findViewById(R.id.browser_address);
        progressBar = (ProgressBar) findViewById(R.id.browser_progress);
        errorView = findViewById(R.id.browser_error);
        bookmarks = new BookmarkStore(this);
        setupToolbarIcons();
        // webView is still null here, so the toggle starts disabled and dimmed.
        updateBookmarkToggle();

        findViewById(R.id.browser_close).setOnClickListener(this::onBrowserCloseClick);
        findViewById(R.id.browser_end_session).setOnClickListener(this::onEndSessionClick);
        findViewById(R.id.browser_new_tab).setOnClickListener(this::onNewTabClick);

        // This exit comes before obtainSession, so session is still null and finish goes straight
        // to super.finish.
        if (this instanceof Isolated && !AwApplication.isolatedBrowserProcess) {
            Toast.makeText(this, R.string.aw_private_browser_unavailable, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // If obtaining or attaching throws, bindListeners never runs and the activity finishes
        // after a toast; a session that was obtained before attach threw is non-null, so finish
        // asks it to close.
        try {
            session = PrivateBrowserSession.obtainSession(this);
            session.attach(this, new PrivateBrowserSession.SessionListener() {
                @Override public void onChanged() { syncActivity(PrivateBrowserActivity.this); }

                // finishing is set first so that syncFromSession and every handler stop. Open
                // windows are dismissed, then superFinish skips the override, which would return
                // early now that finishing is true.
                @Override public void onClosed() {
                    finishing = true;
                    if (getEditDialog(PrivateBrowserActivity.this) != null) getEditDialog(PrivateBrowserActivity.this).dismiss();
                    if (getBookmarksSheet(PrivateBrowserActivity.this) != null) getBookmarksSheet(PrivateBrowserActivity.this).dismiss();
                    superFinish();
                }
            });
            bindListeners();
        } catch (RuntimeException exception) {
            Toast.makeText(this, R.string.aw_private_browser_unavailable, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Calls Activity's finish directly, skipping this class's finish and its session.close step.
     */
    private void superFinish() { super.finish(); }

    /**
     * Runs only after attach succeeds, so these controls are never wired without a session; each
     * handler still checks active.
     */
    private void bindListeners() {
        findViewById(R.id.browser_go).setOnClickListener(v -> submitAddress());
        findViewById(R.id.browser_bookmarks).setOnClickListener(v -> showBookmarks());
        findViewById(R.id.browser_bookmark_toggle).setOnClickListener(v -> bookmarkCurrentPage());
        addressBar.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) { submitAddress(); return true; }
            return false;
        });
        findViewById(R.id.browser_back).setOnClickListener(v -> {
            if (active && webView.canGoBack()) { hideKeyboard(); webView.goBack(); }
        });
        findViewById(R.id.browser_forward).setOnClickListener(v -> {
            if (active && webView.canGoForward()) { hideKeyboard(); webView.goForward(); }
        });
        findViewById(R.id.browser_reload).setOnClickListener(v -> {
            if (active) { hideKeyboard(); errorView.setVisibility(View.GONE); webView.reload(); }
        });
        findViewById(R.id.browser_home).setOnClickListener(v -> {
            // The home URL is loaded directly, without passing through resolveUrlOrSearch.
            if (active) loadUrl("https://www.google.com/");
        });
        updateNavButtons();
    }

    private void setupToolbarIcons() {
        tintIcon(R.id.browser_back, R.drawable.aw_ic_back, R.color.aw_text2);
        tintIcon(R.id.browser_forward, R.drawable.aw_ic_chevron_right, R.color.aw_text2);
        tintIcon(R.id.browser_home, R.drawable.aw_ic_home, R.color.aw_text2);
        tintIcon(R.id.browser_bookmarks, R.drawable.aw_ic_star_outline, R.color.aw_text2);
        tintIcon(R.id.browser_reload, R.drawable.aw_ic_refresh, R.color.aw_text2);
        tintIcon(R.id.browser_close, R.drawable.aw_ic_shield, R.color.aw_accent_light);
    }

    /**
     * mutate keeps the tint from spreading to other users of the same drawable. Bounds are set
     * because setCompoundDrawables uses them as given, and the icon is placed above the text. A
     * missing drawable leaves the view as it was.
     */
    private void tintIcon(int viewId, int iconRes, int colorRes) {
        TextView view = (TextView) findViewById(viewId);
        android.graphics.drawable.Drawable icon = AppCompatResources.getDrawable(this, iconRes);
        if (icon != null) {
            Drawable wrapped = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, colorRes));
            wrapped.setBounds(0, 0, dp(21), dp(21));
            view.setCompoundDrawables(null, wrapped, null, null);
        }
    }

    /**
     * A null result from resolveUrlOrSearch means the input is refused: a toast is shown and
     * nothing loads.
     */
    private void submitAddress() {
        if (!active || finishing) return;
        String typed = addressBar.getText().toString();
        String url = UrlUtils.resolveUrlOrSearch(typed);
        if (url == null) {
            Toast.makeText(this, R.string.aw_private_browser_blocked, Toast.LENGTH_SHORT).show();
            return;
        }
        loadUrl(url);
    }

    /**
     * Callers check active and finishing before calling this. The error view is hidden and the bar
     * shows the exact URL before the WebView starts loading.
     */
    private void loadUrl(String url) {
        errorView.setVisibility(View.GONE);
        addressBar.setText(url);
        hideKeyboard();
        webView.loadUrl(url);
    }

    /**
     * Focus moves to the WebView so the address bar is unfocused; onPageUrlChanged writes page
     * URLs into the bar only when it lacks focus.
     */
    private void hideKeyboard() {
        addressBar.clearFocus();
        webView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(addressBar.getWindowToken(), 0);
    }

    /**
     * Does nothing while finishing, when there is no session or current tab, or while the session
     * is closing, so a WebView is never attached during shutdown.
     */
    private void syncFromSession() {
        if (finishing || session == null || session.closing || session.currentTab == null) return;
        PrivateBrowserSession.Tab previousTab = selectedTab;
        selectedTab = session.currentTab;
        active = session.active;
        WebView current = session.currentTab.webView;
        FrameLayout container = (FrameLayout) findViewById(R.id.browser_container);
        // The container is rebuilt when the current tab changed, or when its WebView sits
        // elsewhere, for example in an earlier activity instance's container. The old view is
        // paused and the new one is removed from its previous parent and re-based on this activity
        // through the tab's contextWrapper before being added.
        if (webView != current || current.getParent() != container) {
            if (webView != null) webView.onPause();
            container.removeAllViews();
            webView = current;
            if (current.getParent() instanceof ViewGroup) ((ViewGroup) current.getParent()).removeView(current);
            session.currentTab.contextWrapper.setBaseContext(this);
            container.addView(current, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            current.onResume();
            addressBar.clearFocus();
        }
        // The address, toggle, error view, progress and buttons are refreshed on every sync, not
        // only when the view changes.
        onPageUrlChanged(webView.getUrl());
        errorView.setVisibility(session.currentTab.loadFailed ? View.VISIBLE : View.GONE);
        progressBar.setProgress(session.currentTab.progress);
        // Progress shows only while active, below 100 and without an error; INVISIBLE keeps its
        // space, so the layout does not jump.
        progressBar.setVisibility(active && session.currentTab.progress < 100 && !session.currentTab.loadFailed ? View.VISIBLE : View.INVISIBLE);
        updateNavButtons();
        renderTabs();
        // Posting waits for the strip to be laid out after renderTabs, so getWidth reflects the
        // rebuilt tabs.
        if (previousTab != session.currentTab) {
            int selectedIndex = session.tabs.indexOf(session.currentTab);
            android.widget.HorizontalScrollView strip = (android.widget.HorizontalScrollView) findViewById(R.id.browser_tab_scroll);
            strip.post(() -> scrollTabIntoView(strip, selectedIndex));
        }
    }

    /**
     * Builds a signature from each tab's identity hash, title and selected flag, and rebuilds
     * views only when it differs. Progress-only updates therefore leave the strip alone; a
     * selected tab with hash 17 and title News gives "17Newstrue;".
     */
    private void renderTabs() {
        StringBuilder state = new StringBuilder();
        for (PrivateBrowserSession.Tab tab : session.tabs) {
            state.append(System.identityHashCode(tab)).append(tab.title)
                    .append(tab == session.currentTab).append(';');
        }
        // Enabled state is updated before the early return, so a change in active alone still
        // reaches the new-tab button.
        findViewById(R.id.browser_new_tab).setEnabled(active);
        if (state.toString().equals(lastTabsState)) return;
        lastTabsState = state.toString();
        LinearLayout tabs = (LinearLayout) findViewById(R.id.browser_tabs);
        tabs.removeAllViews();
        for (PrivateBrowserSession.Tab tab : session.tabs) {
            boolean selected = tab == session.currentTab;

            LinearLayout tabControl = new LinearLayout(this);
            tabControl.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            tabControl.setGravity(Gravity.CENTER_VERTICAL);
            tabControl.setPadding(dp(10), 0, dp(2), 0);
            tabControl.setBackgroundResource(selected ? R.drawable.aw_bg_button_primary : R.drawable.aw_browser_icon_bg);

            String title = TextUtils.isEmpty(tab.title) ? getString(R.string.aw_browser_tab_new) : tab.title;
            TextView label = createLabel(title, 12, selected ? R.color.aw_on_accent : R.color.aw_text2);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            // Positions are shown 1-based, so the first tab is read as tab 1.
            label.setContentDescription(getString(R.string.aw_browser_tab_select, session.tabs.indexOf(tab) + 1, label.getText()));
            label.setOnClickListener(v -> onTabSelected(tab, v));
            // A zero width with weight 1 gives the label whatever the 40dp close button leaves.
            tabControl.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

            ImageButton close = createIconButton(R.drawable.aw_ic_close, getString(R.string.aw_browser_tab_close, session.tabs.indexOf(tab) + 1));
            ImageViewCompat.setImageTintList(close, ColorStateList.valueOf(ContextCompat.getColor(this, selected ? R.color.aw_on_accent : R.color.aw_text2)));
            close.setOnClickListener(v -> onTabClosed(tab, v));
            tabControl.addView(close, new LinearLayout.LayoutParams(dp(40), dp(44)));

            // These 160dp plus 6dp sizes are what scrollTabIntoView assumes.
            LinearLayout.LayoutParams tabCard = new LinearLayout.LayoutParams(dp(160), dp(44));
            tabCard.rightMargin = dp(6);
            tabs.addView(tabControl, tabCard);
        }
        findViewById(R.id.browser_new_tab).setEnabled(active);
    }

    /**
     * Detaches without closing the session and ends through super.finish, skipping the override's
     * close call. closing makes onDestroy detach rather than close, and blocks repeated calls.
     */
    private void leaveSession() {
        if (finishing || closing || session == null) return;
        closing = true;
        if (editDialog != null) editDialog.dismiss();
        if (bookmarksSheet != null) bookmarksSheet.dismiss();
        session.detach(this);
        super.finish();
    }

    /**
     * The bar is not overwritten while focused, so a page event cannot replace text being typed,
     * and only valid HTTPS URLs are shown.
     */
    private void onPageUrlChanged(String url) {
        if (!addressBar.hasFocus() && UrlUtils.isValidHttpsUrl(url)) addressBar.setText(url);
        updateBookmarkToggle();
    }

    /**
     * Called before any WebView exists, so a null view gives a null URL and a disabled toggle. A
     * saved page shows a filled amber star, and the description switches between edit and add.
     */
    private void updateBookmarkToggle() {
        String url = webView == null ? null : webView.getUrl();
        ImageButton toggle = (ImageButton) findViewById(R.id.browser_bookmark_toggle);
        boolean supported = !finishing && active && UrlUtils.isValidHttpsUrl(url);
        boolean saved = supported && bookmarks.findByUrl(url) != null;
        toggle.setEnabled(supported);
        toggle.setAlpha(supported ? 1f : 0.35f);
        toggle.setImageResource(saved ? R.drawable.aw_ic_star : R.drawable.aw_ic_star_outline);
        ImageViewCompat.setImageTintList(toggle, ColorStateList.valueOf(ContextCompat.getColor(this, saved ? R.color.aw_amber : R.color.aw_text2)));
        toggle.setContentDescription(getString(saved ? R.string.aw_browser_bookmark_edit : R.string.aw_browser_bookmark_add));
    }

    /**
     * Both flags and alpha follow active and the WebView's history; the 0.35 alpha matches the
     * disabled bookmark toggle.
     */
    private void updateNavButtons() {
        findViewById(R.id.browser_back).setEnabled(active && webView.canGoBack());
        findViewById(R.id.browser_forward).setEnabled(active && webView.canGoForward());
        findViewById(R.id.browser_back).setAlpha(active && webView.canGoBack() ? 1f : 0.35f);
        findViewById(R.id.browser_forward).setAlpha(active && webView.canGoForward() ? 1f : 0.35f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // webView is null until the first sync, so resume and pause skip it until then.
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onPause() {
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource lookup goes through the context wrapped by LocaleManager.
        super.attachBaseContext(LocaleManager.getInstance(base).wrap(base));
    }

    /**
     * First call: sets the flags, dismisses windows and asks the session to close; the actual
     * finish comes back through onClosed. When there is no session or it is already closing, the
     * activity finishes directly. Later calls return at once.
     */
    @Override
    public void finish() {
        if (finishing) return;
        finishing = true; active = false;
        if (editDialog != null) editDialog.dismiss();
        if (bookmarksSheet != null) bookmarksSheet.dismiss();
        if (session != null && !session.closing) { session.close(); return; }
        super.finish();
    }

    /**
     * With neither side closing, as when the system destroys the activity, the session is closed
     * here; after leaveSession or a session close it is only detached. Clearing webView drops this
     * activity's reference without destroying the tab's view.
     */
    @Override
    protected void onDestroy() {
        if (session != null) {
            if (!closing && !session.closing) session.close();
            if (closing || session.closing) session.detach(this);
        }
        webView = null;
        super.onDestroy();
    }

    /**
     * Back walks the page history first; with nothing left it detaches through leaveSession, not
     * finish.
     */
    @Override
    public void onBackPressed() {
        if (!finishing && active && webView != null && webView.canGoBack()) {
            hideKeyboard();
            webView.goBack();
            return;
        }
        leaveSession();
    }

    /**
     * Any open sheet is dismissed first, so only one is tracked. FLAG_SECURE is added again
     * because the sheet has its own window.
     */
    private void showBookmarks() {
        if (finishing) return;
        if (bookmarksSheet != null) bookmarksSheet.dismiss();
        final com.google.android.material.bottomsheet.BottomSheetDialog sheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        if (sheet.getWindow() != null) sheet.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        bookmarksSheet = sheet;
        // The list is read once when the sheet opens; edits made from it take effect on the next
        // open through returnToBookmarks.
        List<BookmarkStore.Bookmark> items = bookmarks.loadAll();
        LinearLayout panel = createColumn();
        panel.setBackgroundResource(R.drawable.aw_browser_sheet_bg);
        panel.setPadding(dp(20), dp(12), dp(20), dp(16));

        View handle = new View(this);
        handle.setBackgroundResource(R.drawable.aw_browser_icon_bg);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(36), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(12);
        panel.addView(handle, handleParams);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout headerText = createColumn();
        TextView title = createLabel(getString(R.string.aw_browser_bookmarks_title), 22, R.color.aw_text);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        headerText.addView(title);
        TextView count = createLabel(getString(R.string.aw_browser_bookmarks_count, items.size()), 12, R.color.aw_text2);
        count.setPadding(0, dp(4), 0, 0);
        headerText.addView(count);
        header.addView(headerText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageButton close = createIconButton(R.drawable.aw_ic_close, getString(R.string.aw_browser_bookmarks_close));
        close.setId(R.id.bookmarks_close);
        close.setOnClickListener(v -> dismissSheet(sheet, v));
        header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        panel.addView(header);

        TextView persistence = createLabel(getString(R.string.aw_browser_bookmarks_persistent), 12, R.color.aw_text2);
        persistence.setPadding(0, dp(12), 0, dp(12));
        panel.addView(persistence);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout list = createColumn();
        // With no bookmarks, a centred placeholder fills the list area instead of cards.
        if (items.isEmpty()) {
            LinearLayout empty = createColumn();
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(20), dp(24), dp(20), dp(24));
            empty.addView(createLabel("☆", 48, R.color.aw_accent_light));
            TextView emptyTitle = createLabel(getString(R.string.aw_browser_bookmarks_empty), 17, R.color.aw_text);
            emptyTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            empty.addView(emptyTitle);
            TextView emptyHint = createLabel(getString(R.string.aw_browser_bookmarks_empty_hint), 12, R.color.aw_text2);
            emptyHint.setGravity(Gravity.CENTER);
            emptyHint.setPadding(0, dp(8), 0, 0);
            empty.addView(emptyHint);
            list.addView(empty, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            for (BookmarkStore.Bookmark item : items) {
                LinearLayout card = new LinearLayout(this);
                card.setGravity(Gravity.CENTER_VERTICAL);
                card.setPadding(dp(12), dp(8), dp(4), dp(8));
                card.setBackgroundResource(R.drawable.aw_browser_bookmark_card);
                card.setClickable(true);
                card.setFocusable(true);
                card.setOnClickListener(v -> onBookmarkClick(sheet, item, v));

                // offsetByCodePoints takes a whole first code point, so a leading emoji made of a
                // surrogate pair is not cut in half.
                String initial = item.title.substring(0, item.title.offsetByCodePoints(0, 1));
                TextView avatar = createLabel(initial, 19, R.color.aw_accent_light);
                avatar.setGravity(Gravity.CENTER);
                avatar.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                avatar.setBackgroundResource(R.drawable.aw_browser_icon_bg);
                // The avatar only repeats the title's first letter, so screen readers skip it.
                avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                card.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));

                LinearLayout text = createColumn();
                TextView itemTitle = createLabel(item.title, 15, R.color.aw_text);
                itemTitle.setMaxLines(1);
                itemTitle.setEllipsize(TextUtils.TruncateAt.END);
                itemTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                text.addView(itemTitle);
                TextView itemUrl = createLabel(item.url, 11, R.color.aw_text2);
                itemUrl.setMaxLines(1);
                itemUrl.setEllipsize(TextUtils.TruncateAt.END);
                itemUrl.setPadding(0, dp(5), 0, 0);
                text.addView(itemUrl);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                textParams.leftMargin = dp(12);
                card.addView(text, textParams);

                ImageButton edit = createIconButton(R.drawable.aw_ic_edit, getString(R.string.aw_browser_bookmark_edit));
                edit.setOnClickListener(v -> onBookmarkEditClick(item, v));
                card.addView(edit, new LinearLayout.LayoutParams(dp(44), dp(44)));

                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(72));
                cardParams.bottomMargin = dp(10);
                list.addView(card, cardParams);
            }
        }
        scroll.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 lets the list take the space left between header and add button,
        // and scroll inside it.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView add = createLabel(getString(R.string.aw_browser_bookmark_add), 15, R.color.aw_on_accent);
        add.setId(R.id.bookmarks_add_current);
        add.setGravity(Gravity.CENTER);
        add.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        add.setBackgroundResource(R.drawable.aw_bg_button_primary);
        add.setClickable(true);
        add.setFocusable(true);
        // Same rule as the toggle, apart from finishing, which showBookmarks already checked on
        // entry.
        boolean canAdd = active && webView != null && UrlUtils.isValidHttpsUrl(webView.getUrl());
        add.setEnabled(canAdd);
        add.setTextColor(ContextCompat.getColor(this, canAdd ? R.color.aw_on_accent : R.color.aw_text2));
        add.setAlpha(canAdd ? 1f : 0.65f);
        add.setOnClickListener(v -> onAddBookmarkClick(sheet, v));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        addParams.topMargin = dp(12);
        panel.addView(add, addParams);

        // The sheet is min(560dp, 78% of screen height) tall; on a 2400px screen at density 3:
        // min(1680, 1872) = 1680px.
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.78f);
        sheet.setContentView(panel, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(560), maxHeight)));
        sheet.setOnDismissListener(d -> onSheetDismissed(sheet, d));
        sheet.show();
        View materialSheet = sheet.findViewById(R.id.design_bottom_sheet);
        // Transparent, so only the panel's own rounded background is drawn.
        if (materialSheet != null) materialSheet.setBackgroundColor(Color.TRANSPARENT);
        sheet.getBehavior().setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
    }

    private LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView createLabel(String text, int sp, int colorRes) {
        TextView view = new TextView(this);
        view.setText(text);
        // setTextSize with one argument takes the value in scaled pixels.
        view.setTextSize(sp);
        view.setTextColor(ContextCompat.getColor(this, colorRes));
        return view;
    }

    private ImageButton createIconButton(int iconRes, String description) {
        // Every icon button gets the same default tint, padding and background; renderTabs retints
        // the close icon for the selected tab.
        ImageButton button = new androidx.appcompat.widget.AppCompatImageButton(this);
        button.setImageResource(iconRes);
        ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.aw_text2)));
        button.setBackgroundResource(R.drawable.aw_browser_icon_bg);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setContentDescription(description);
        return button;
    }

    private void bookmarkCurrentPage() {
        String pageUrl = webView == null ? null : webView.getUrl();
        // Refuses with a toast instead of opening an editor for a page that cannot be bookmarked.
        if (finishing || !active || !UrlUtils.isValidHttpsUrl(pageUrl)) {
            Toast.makeText(this, R.string.aw_browser_bookmark_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        BookmarkStore.Bookmark existing = bookmarks.findByUrl(pageUrl);
        // A saved page opens its stored bookmark; otherwise a new one is built from the page title
        // and URL, which the editor treats as an addition.
        showBookmarkEditor(existing == null
                ? new BookmarkStore.Bookmark(webView.getTitle(), pageUrl)
                : existing, false);
    }

    /**
     * Any open sheet or editor is dismissed first. editing comes from a store lookup, not from the
     * caller, so the same method serves both add and edit.
     */
    private void showBookmarkEditor(final BookmarkStore.Bookmark existing, final boolean returnToBookmarks) {
        if (finishing) return;
        if (bookmarksSheet != null) bookmarksSheet.dismiss();
        if (editDialog != null) editDialog.dismiss();
        final boolean editing = bookmarks.findByUrl(existing.url) != null;
        LinearLayout body = createColumn();
        body.setPadding(dp(24), dp(8), dp(24), dp(4));
        body.addView(createLabel(getString(R.string.aw_browser_bookmark_title), 12, R.color.aw_text2));
        final EditText titleInput = new EditText(this);
        titleInput.setId(R.id.bookmark_title);
        titleInput.setText(existing.title == null ? "" : existing.title);
        titleInput.setTextSize(16);
        titleInput.setSingleLine(true);
        // Turning off state saving keeps the title out of saved instance state.
        titleInput.setSaveEnabled(false);
        titleInput.setSelectAllOnFocus(true);
        titleInput.setTextColor(ContextCompat.getColor(this, R.color.aw_text));
        titleInput.setHintTextColor(ContextCompat.getColor(this, R.color.aw_text3));
        titleInput.setHint(R.string.aw_browser_bookmark_title);
        titleInput.setBackgroundResource(R.drawable.aw_bg_input);
        titleInput.setPadding(dp(12), 0, dp(12), 0);
        // Titles are capped at 120 characters as they are typed.
        titleInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(120) });
        // Done submits via handleSubmitAction; the flags ask the keyboard not to open full-screen
        // editing and not to learn from the text.
        titleInput.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill is only available from API 26, so this is guarded.
            titleInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        inputParams.topMargin = dp(8);
        body.addView(titleInput, inputParams);
        TextView url = createLabel(existing.url, 12, R.color.aw_text2);
        url.setMaxLines(2);
        url.setEllipsize(TextUtils.TruncateAt.END);
        url.setPadding(0, dp(12), 0, dp(6));
        body.addView(url);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(editing ? R.string.aw_browser_bookmark_edit : R.string.aw_browser_bookmark_add)
                .setView(body)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.aw_browser_bookmark_save, null);
        if (editing) builder.setNeutralButton(R.string.aw_browser_bookmark_delete, null);
        // The dialog is stored in editDialog before show, so finish and onClosed can dismiss it at
        // any point.
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        editDialog = dialog;
        dialog.setOnShowListener(d -> onEditDialogShown(titleInput, existing, dialog, editing, d));
        dialog.setOnDismissListener(d -> onEditDialogDismissed(dialog, returnToBookmarks, d));
        dialog.show();
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(21) is 57.75, which gives 58.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
