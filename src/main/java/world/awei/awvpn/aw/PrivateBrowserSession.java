/*
 * Keeps a single process-wide private browsing session made of WebView tabs. obtainSession
 * compares the cached instance's owner and generation with the Concealment "status" bundle and
 * closes a stale instance. A receiver registered once per process does the same when an END action
 * arrives. The constructor wipes all WebView storage before loading the first tab. close stops
 * every tab and wipes again, then wipeAndExit destroys the tabs, clears instance, notifies the
 * listener and, in the isolated variant, kills the process. Tabs hold a MutableContextWrapper
 * whose base moves between the attached activity and the application context. The clients limit
 * navigation to URLs UrlUtils accepts and refuse permissions, file choosers and downloads.
 */
package world.awei.awvpn.aw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;
import unnamed.Concealment;
import unnamed.UrlUtils;

import world.awei.awvpn.R;

/**
 * 单例管理私密浏览器 WebView 会话。
 * 进程内只允许一个会话；清理进行中时不接受新的会话。
 */
public final class PrivateBrowserSession {

    private static final String ACTION_END_PRIVATE_BROWSER =
        "world.awei.awvpn.aw.END_PRIVATE_BROWSER";
    /**
     * instance is volatile for cross-thread visibility, while receiverRegistered is a plain static
     * flag. The receiver lives on the application context, so it outlasts any single session.
     */
    public static volatile PrivateBrowserSession instance;
    public static boolean receiverRegistered;

    /**
     * title, progress (0 to 100 from the chrome client) and loadFailed are written by WebView
     * callbacks and read by the listener through notifyListener.
     */
    public static final class Tab {
        public final MutableContextWrapper contextWrapper;
        public final WebView webView;
        public String title = "";
        public int progress;
        public boolean loadFailed;

        public Tab(MutableContextWrapper contextWrapper, WebView webView) {
            this.contextWrapper = contextWrapper;
            this.webView = webView;
        }
    }

    public interface SessionListener {
        void onChanged();

        void onClosed();
    }

    public final Context appContext;
    public final boolean isolated;
    public final long generation;
    public final String owner;
    public final List<Tab> tabs = new ArrayList<>();
    public Activity activity;
    public SessionListener listener;
    public Tab currentTab;
    /**
     * active turns true only in loadHomePage, after the initial wipe. closing is never reset, and
     * while it is set obtainSession throws instead of reusing the instance.
     */
    public volatile boolean active;
    public volatile boolean closing;

    public PrivateBrowserSession(Activity activity) {
        Context application = activity.getApplicationContext();
        this.appContext = application;
        isolated = activity instanceof PrivateBrowserActivity.Isolated;
        // owner and generation are captured once; later status results and broadcasts are compared
        // against them to decide whether this session is stale.
        Bundle status = Concealment.call(application, "status", null);
        generation = status.getLong("browser_generation");
        owner = status.getString("browser_owner");
        // Registered only for the first session in the process; the receiver reads instance on
        // each broadcast, so it acts on whichever session is current.
        if (!receiverRegistered) {
            BroadcastReceiver invalidationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    PrivateBrowserSession current = instance;
                    if (current == null) {
                        return;
                    }
                    // Closes on a different owner or a newer generation. A missing owner extra
                    // reads as null and also closes; a missing generation reads as -1 and never
                    // counts as newer. Example: with generation 5, an extra of 6 closes the
                    // session, while 5 with the same owner is ignored.
                    if (!current.owner.equals(intent.getStringExtra("owner"))
                        || intent.getLongExtra("generation", -1L) > current.generation) {
                        current.close();
                    }
                }
            };
            // From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED
            // keeps the action inside the app. Older versions instead require senders to hold the
            // package's PRIVATE_BROWSER permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                application.registerReceiver(invalidationReceiver,
                    new IntentFilter(ACTION_END_PRIVATE_BROWSER), Context.RECEIVER_NOT_EXPORTED);
            } else {
                application.registerReceiver(invalidationReceiver,
                    new IntentFilter(ACTION_END_PRIVATE_BROWSER),
                    application.getPackageName() + ".permission.PRIVATE_BROWSER", null);
            }
            receiverRegistered = true;
        }
        // The first tab exists before the wipe, so clearAllData covers its WebView. The home page
        // loads only from the completion callback, and active stays false until then, so
        // openNewTab returns null in the meantime.
        currentTab = createTab();
        clearAllData(() -> loadHomePage());
    }

    public static PrivateBrowserSession obtainSession(Activity activity) {
        Bundle status = Concealment.call(activity, "status", null);
        // Example: cached generation 3 and a status of 4 closes the old instance. On Lollipop and
        // later, close finishes in a cookie callback, so instance can still be set with closing
        // true and the throw below is hit.
        if (instance != null
            && (!instance.owner.equals(status.getString("browser_owner"))
            || instance.generation != status.getLong("browser_generation"))) {
            instance.close();
        }
        if (instance != null && instance.closing) {
            throw new IllegalStateException("Private session cleanup in progress");
        }
        if (instance == null) {
            instance = new PrivateBrowserSession(activity);
        }
        return instance;
    }

    /** 新建标签页并加载首页 */
    public Tab openNewTab() {
        // Refused until the initial wipe completes, and refused after close has started.
        if (!active || closing) {
            return null;
        }
        currentTab = createTab();
        currentTab.webView.loadUrl("https://www.google.com/");
        notifyListener();
        return currentTab;
    }

    /** 绑定 Activity 和监听器，标签页改用该 Activity 作为上下文 */
    public void attach(Activity activity, SessionListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Retargets every tab's wrapper so the existing WebViews run against the newly attached
        // activity.
        for (Tab tab : tabs) {
            tab.contextWrapper.setBaseContext(activity);
        }
        notifyListener();
    }

    public final void notifyListener() {
        SessionListener current = listener;
        if (current != null) {
            current.onChanged();
        }
    }

    /**
     * Clears per-tab history, cache and form data, then process-wide web storage, geolocation
     * grants, saved credentials and cookies. done runs only after cookies are removed:
     * asynchronously after flush on Lollipop and later, inline after a sync on older versions.
     */
    public final void clearAllData(Runnable done) {
        for (Tab tab : tabs) {
            tab.webView.clearHistory();
            tab.webView.clearCache(true);
            tab.webView.clearFormData();
        }
        WebStorage.getInstance().deleteAllData();
        GeolocationPermissions.getInstance().clearAll();
        WebViewDatabase database = WebViewDatabase.getInstance(appContext);
        database.clearFormData();
        database.clearHttpAuthUsernamePassword();
        database.clearUsernamePassword();
        CookieManager cookies = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookies.removeAllCookies(ignored -> {
                cookies.flush();
                done.run();
            });
        } else {
            CookieSyncManager.createInstance(appContext);
            cookies.removeAllCookie();
            CookieSyncManager.getInstance().sync();
            done.run();
        }
    }

    public void close() {
        // Repeat calls return at once, so the wipe runs only once per session.
        if (closing) {
            return;
        }
        closing = true;
        active = false;
        // Each tab drops its current page before the wipe; the clients see closing and stop
        // reporting state.
        for (Tab tab : tabs) {
            tab.webView.stopLoading();
            tab.webView.loadUrl("about:blank");
        }
        clearAllData(this::wipeAndExit);
    }

    public void closeTab(Tab tab) {
        if (closing || !tabs.contains(tab)) {
            return;
        }
        // Closing the last tab ends the whole session instead of leaving it empty.
        if (tabs.size() == 1) {
            close();
            return;
        }
        int index = tabs.indexOf(tab);
        tabs.remove(tab);
        if (currentTab == tab) {
            // Picks the tab that slid into the removed slot, or the new last one. With tabs
            // [A,B,C], closing current C (index 2) leaves [A,B] and min(2,1) selects B; closing
            // current A selects B at index 0.
            currentTab = tabs.get(Math.min(index, tabs.size() - 1));
        }
        destroyTab(tab);
        notifyListener();
    }

    public final Tab createTab() {
        // The wrapper starts on the attached activity, or on the application context while none
        // is attached; attach and detach swap its base.
        MutableContextWrapper webContext = new MutableContextWrapper(activity != null ? activity : appContext);
        WebView view = new WebView(webContext);
        Tab tab = new Tab(webContext, view);
        tabs.add(tab);
        view.setId(R.id.browser_webview);
        view.setSaveEnabled(false);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setBackgroundColor(ContextCompat.getColor(appContext, R.color.aw_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // No cache, saved forms or passwords, file or content access, or geolocation. Multiple
        // windows are supported, but JavaScript cannot open them automatically, so new windows go
        // through onCreateWindow.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setGeolocationEnabled(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        // First-party cookies are accepted during the session; clearAllData removes them when the
        // session starts and when it closes.
        CookieManager.getInstance().setAcceptCookie(true);

        view.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation: always while closing, and for any URL
            // UrlUtils rejects, which also shows a toast.
            private boolean shouldOverride(String url) {
                if (closing) {
                    return true;
                }
                if (UrlUtils.isValidHttpsUrl(url)) {
                    return false;
                }
                Toast.makeText(appContext, R.string.aw_private_browser_blocked,
                    Toast.LENGTH_SHORT).show();
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return interceptUrl(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                return interceptUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverride(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                return shouldOverride(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (closing) {
                    return;
                }
                // Stops any page start whose URL UrlUtils rejects, even one that never passed
                // through shouldOverride.
                if (!UrlUtils.isValidHttpsUrl(url)) {
                    view.stopLoading();
                    return;
                }
                tab.loadFailed = false;
                tab.progress = 0;
                notifyStateChanged(PrivateBrowserSession.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (closing) {
                    return;
                }
                tab.progress = 100;
                notifyStateChanged(PrivateBrowserSession.this);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                if (!closing) {
                    notifyStateChanged(PrivateBrowserSession.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // This overload carries no frame information, so any error marks the tab failed.
                // The newer overload below counts only main-frame errors, so a failed subresource
                // does not flag the page.
                tab.loadFailed = true;
                notifyStateChanged(PrivateBrowserSession.this);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                if (request.isForMainFrame()) {
                    tab.loadFailed = true;
                    notifyStateChanged(PrivateBrowserSession.this);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Certificate errors are always cancelled, never proceeded past.
                handler.cancel();
                tab.loadFailed = true;
                notifyStateChanged(PrivateBrowserSession.this);
            }
        });

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress is stored even while closing, but the listener is notified only when
                // not closing.
                tab.progress = progress;
                if (!closing) {
                    notifyStateChanged(PrivateBrowserSession.this);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                tab.title = title;
                if (!closing) {
                    notifyStateChanged(PrivateBrowserSession.this);
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog,
                                          boolean userGesture,
                                          android.os.Message resultMsg) {
                // Only user-initiated popups become tabs, and only while a listener is attached;
                // returning false refuses the window. The new tab's WebView goes back through the
                // transport, sendToTarget completes the handoff, and the new tab becomes current.
                if (!userGesture || closing || listener == null
                    || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
                    return false;
                }
                currentTab = newTabFor(PrivateBrowserSession.this);
                notifyStateChanged(PrivateBrowserSession.this);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(currentTab.webView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView view) {
                // A page closing its own window closes that tab; if it is the last tab, the whole
                // session closes.
                PrivateBrowserSession.this.closeTab(tab);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Passing null cancels the chooser and returning true marks it handled, so no file
                // is ever picked.
                callback.onReceiveValue(null);
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.deny();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Denies the origin without retaining the decision.
                callback.invoke(origin, false, false);
            }
        });

        view.setDownloadListener((url, userAgent, contentDisposition, mimetype,
                                   contentLength) -> onDownloadBlocked(url, userAgent,
            contentDisposition, mimetype, contentLength));
        // consumeLongClick always returns true, which marks long clicks as consumed, so the
        // WebView's own long-press handling does not run.
        view.setOnLongClickListener(ignored -> consumeLongClick(ignored));
        return tab;
    }

    public final void destroyTab(Tab tab) {
        // Removes the view from its parent, detaches the clients so late callbacks no longer touch
        // tab state, destroys it, and points the wrapper back at the application context.
        if (tab.webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) tab.webView.getParent()).removeView(tab.webView);
        }
        tab.webView.stopLoading();
        tab.webView.setWebChromeClient(null);
        tab.webView.setWebViewClient(new WebViewClient());
        tab.webView.destroy();
        tab.contextWrapper.setBaseContext(appContext);
    }

    public void detach(Activity detachedActivity) {
        // A detach from an activity other than the attached one is ignored, so a finishing old
        // activity cannot unbind a newer one.
        if (activity != detachedActivity) {
            return;
        }
        activity = null;
        listener = null;
        for (Tab tab : tabs) {
            // Tabs are paused and removed from the layout but kept alive, so a later attach can
            // reuse them.
            tab.webView.onPause();
            if (tab.webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) tab.webView.getParent()).removeView(tab.webView);
            }
            tab.contextWrapper.setBaseContext(appContext);
        }
    }

    /**
     * Runs as the clearAllData callback from close, after all storage is wiped.
     */
    public final void wipeAndExit() {
        for (Tab tab : tabs) {
            destroyTab(tab);
        }
        tabs.clear();
        // instance is cleared only if it still points here, so a session created later is not
        // dropped.
        if (instance == this) {
            instance = null;
        }
        // The listener is captured and cleared before onClosed runs, so it fires once and the
        // session keeps no reference to the activity.
        SessionListener closedListener = listener;
        activity = null;
        listener = null;
        if (closedListener != null) {
            closedListener.onClosed();
        }
        // In the isolated variant the whole process ends after cleanup.
        if (isolated) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public final void onDownloadBlocked(String url, String userAgent, String contentDisposition,
                                   String mimetype, long contentLength) {
        // The download details are ignored; every download is refused with a toast.
        Toast.makeText(appContext, R.string.aw_private_browser_download_blocked,
            Toast.LENGTH_SHORT).show();
    }

    public final void loadHomePage() {
        if (closing) {
            return;
        }
        // Marks the session usable only now that the initial wipe has finished and close has not
        // begun.
        active = true;
        currentTab.webView.loadUrl("https://www.google.com/");
        notifyListener();
    }

    public void selectTab(Tab tab) {
        if (closing || !tabs.contains(tab)) {
            return;
        }
        currentTab = tab;
        notifyListener();
    }

    /** 只放行 https、data、blob 和 about:blank，其余请求返回空响应 */
    public static WebResourceResponse blockResponseFor(String url) {
        String scheme = Uri.parse(url).getScheme();
        if ("https".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)
            || "blob".equalsIgnoreCase(scheme) || "about:blank".equals(url)) {
            return null;
        }
        // An empty text/plain body is served in place of the real resource.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    public static WebResourceResponse interceptUrl(String url) {
        return blockResponseFor(url);
    }

    /**
     * Static forwarders that let the anonymous clients call back into their owning session.
     */
    public static void notifyStateChanged(PrivateBrowserSession session) {
        session.notifyListener();
    }

    public static Tab newTabFor(PrivateBrowserSession session) {
        return session.createTab();
    }

    public static boolean consumeLongClick(View ignored) {
        return true;
    }

}
