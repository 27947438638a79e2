/*
 * Drives the main connect screen of a VPN app. It binds the layout, turns tunnel state updates
 * into a six-value ConnectionState, and redraws the connect visuals, status text and traffic
 * figures from that state. It also pans a world map to the saved egress region and loads
 * announcements, showing them as a popup when the stored popup preference allows. The members
 * share the fields state, connectSeq, currentRegion, panAnimator, announcements, loading,
 * pendingAutoOpen and resumed. onViewCreated must run first, because every other method reads the
 * views and preferences it binds.
 */
package world.awei.awvpn.aw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnnouncementDialog;
import unnamed.ApiClient;
import unnamed.ConnectButtonAnimator;
import unnamed.NeumorphicDrawable;
import unnamed.ProxyRouter;
import unnamed.RegionCoords;
import unnamed.SystemUtils;
import unnamed.ThemeSwitcher;
import unnamed.UiUtils;
import unnamed.ViewHelper;

import world.awei.awvpn.MainActivity;
import world.awei.awvpn.MainActivityViewModel;
import world.awei.awvpn.R;
import world.awei.awvpn.TunnelState;
import world.awei.awvpn.vpncore.RegionListPreference;
import world.awei.awvpn.vpncore.TrafficMonitor;
import world.awei.awvpn.vpncore.VpnController;

/**
 * Most handlers are small bound methods passed as listeners or lambdas, so each path can be
 * followed from the listener down to applyState or to MainActivity.
 */
public class ConnectFragment extends Fragment {

    /**
     * UI-level connection state. UNKNOWN covers an idle tunnel and the time before any status
     * arrives. DISCONNECTING is never produced by applyVpnStatus; setConnectionState inserts it
     * between ON and OFF.
     */
    public enum ConnectionState {
        UNKNOWN,
        OFF,
        CONNECTING,
        WAITING,
        ON,
        DISCONNECTING
    }

    /**
     * Holds the subscriptions made in onResume, requestConnectToggle and startAutoProbe; onPause calls clear() on
     * it.
     */
    public final CompositeDisposable resumeSubscriptions = new CompositeDisposable();
    /**
     * Holds the model and announcement-load subscriptions made while the view exists; onDestroyView calls clear()
     * on it.
     */
    public final CompositeDisposable viewSubscriptions = new CompositeDisposable();
    public final List items = new ArrayList<>();

    /**
     * Stores the egress region under the egressRegionPreference key. getSavedRegion reads it and
     * onRegionSelected writes it.
     */
    public AppPreferences preferences;
    public View glowView, pulseView1, pulseView2;
    public View ringView;
    public ArcRingView progressArc;
    public ConnectButtonAnimator connectVisuals;
    public View connectStage, regionMap, connectButton;
    public ImageView connectIcon;
    public TextView connectLabel, statusPill, statusTitle, statusSubtitle;
    public ImageView regionFlag;
    public TextView regionName;
    public View announceBar;
    public TextView announceText;
    public TextView statTime, statUp, statDown;
    /**
     * The in-flight map pan, or null. Its end listener checks identity against this field, so an
     * animator that was replaced or cancelled never commits currentRegion.
     */
    public ValueAnimator panAnimator;
    /**
     * Region the map was last fully placed at. It is null after a pan is cancelled, which makes onResume
     * place the map again and stops panMapToRegion from skipping the move as "same region".
     */
    public String currentRegion;
    /**
     * Stays null until the first load succeeds. applyState treats null, with loading false, as a
     * reason to load again once the state settles on ON or OFF.
     */
    public JSONArray announcements;
    public boolean resumed;
    public boolean loading;
    /**
     * One-shot flag for the auto-open popup. It is cleared by the first
     * showAnnouncementIfDue(false) call that gets past the early returns.
     */
    public boolean pendingAutoOpen;
    /**
     * Null means "nothing applied yet", so the next setConnectionState call always redraws, even
     * for UNKNOWN.
     */
    public ConnectionState state;
    /**
     * Bumped on every state change, so a delayed disconnect callback only acts if no newer change
     * has happened since it was posted.
     */
    public int connectSeq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aw_fragment_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewHelper.applyWindowInsets(view);
        // Preferences are built against the current context each time the view is created.
        preferences = new AppPreferences(requireContext());
        // Latched here and consumed later, once announcements are available.
        pendingAutoOpen = AnnouncementDialog.consumePending();

        view.findViewById(R.id.private_browser_entry).setOnClickListener(this::onPrivateBrowserClick);
        ImageView themeToggle = view.findViewById(R.id.theme_toggle);
        themeToggle.setBackground(NeumorphicDrawable.createSurface(requireContext()));
        themeToggle.setImageResource(ThemeSwitcher.isDarkMode(requireContext()) ? R.drawable.aw_ic_sun : R.drawable.aw_ic_moon);
        themeToggle.setOnClickListener(this::onThemeToggleClick);
        glowView = view.findViewById(R.id.glow);
        pulseView1 = view.findViewById(R.id.pulse1);
        pulseView2 = view.findViewById(R.id.pulse2);
        ringView = view.findViewById(R.id.ring);
        progressArc = view.findViewById(R.id.progress_arc);
        connectVisuals = new ConnectButtonAnimator(view);
        connectStage = view.findViewById(R.id.connect_stage);
        regionMap = view.findViewById(R.id.region_map);
        connectButton = view.findViewById(R.id.connect_button);
        connectIcon = view.findViewById(R.id.connect_icon);
        connectLabel = view.findViewById(R.id.connect_label);
        statusPill = view.findViewById(R.id.status_pill);
        statusTitle = view.findViewById(R.id.status_title);
        statusSubtitle = view.findViewById(R.id.status_subtitle);
        regionFlag = view.findViewById(R.id.region_flag);
        UiUtils.setRoundedCorners(regionFlag, 5f);
        regionName = view.findViewById(R.id.region_name);
        announceBar = view.findViewById(R.id.announce_bar);
        announceText = view.findViewById(R.id.announce_text);
        announceBar.setBackground(NeumorphicDrawable.createDefault(requireContext(), 24f));
        view.findViewById(R.id.region_card).setBackground(NeumorphicDrawable.createDefault(requireContext(), 19f));
        view.findViewById(R.id.home_stats_card).setBackground(NeumorphicDrawable.createDefault(requireContext(), 19f));
        view.findViewById(R.id.feature_free).setBackground(NeumorphicDrawable.createDefault(requireContext(), 20f));
        view.findViewById(R.id.feature_speed).setBackground(NeumorphicDrawable.createDefault(requireContext(), 20f));
        view.findViewById(R.id.feature_secure).setBackground(NeumorphicDrawable.createDefault(requireContext(), 20f));
        // The returned value views are kept for updateTrafficStats. While statTime is null, that
        // method knows the views are not bound yet.
        statTime = bindStatItem(
                view.findViewById(R.id.stat_time),
                R.drawable.aw_ic_clock,
                R.string.aw_stat_time
        );
        statUp = bindStatItem(
                view.findViewById(R.id.stat_up),
                R.drawable.aw_ic_arrow_up,
                R.string.aw_stat_up
        );
        statDown = bindStatItem(
                view.findViewById(R.id.stat_down),
                R.drawable.aw_ic_arrow_down,
                R.string.aw_stat_down
        );
        UiUtils.setIconText(view.findViewById(R.id.feature_free), R.drawable.aw_ic_star, R.color.aw_amber, 16);
        UiUtils.setIconText(view.findViewById(R.id.feature_speed), R.drawable.aw_ic_bolt, R.color.aw_accent, 16);
        UiUtils.setIconText(view.findViewById(R.id.feature_secure), R.drawable.aw_ic_shield, R.color.aw_green, 16);
        // The button, the stage and the hub wrapper all lead to the same toggle, so a tap anywhere
        // in the connect area behaves the same way.
        connectButton.setOnClickListener(this::onConnectClick);
        connectStage.setOnClickListener(this::onStageClick);
        connectStage.setClickable(true);
        connectStage.setFocusable(false);
        view.findViewById(R.id.hub_wrap).setOnClickListener(this::onHubClick);
        UiUtils.applyTouchFeedback(connectButton);
        UiUtils.applyTouchFeedback(view.findViewById(R.id.region_card));
        UiUtils.applyTouchFeedback(announceBar);
        view.findViewById(R.id.region_card).setOnClickListener(this::onRegionCardClick);
        announceBar.setOnClickListener(this::onAnnounceClick);

        // Any change the view model reports calls refreshRegionDisplay, so the region card and map
        // follow choices made elsewhere.
        MainActivityViewModel viewModel = new ViewModelProvider(
                requireActivity(),
                new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication())
        ).get(MainActivityViewModel.class);
        viewSubscriptions.add(viewModel.refreshFlow()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onModelChanged));
        // Clearing state first makes UNKNOWN apply even when the previous view already ended in
        // UNKNOWN, so the new views get disabled and drawn.
        state = null;
        setConnectionState(ConnectionState.UNKNOWN);
        refreshRegionDisplay();
        loadAnnouncements();
    }

    public final void onModelChanged(Object ignored) {
        refreshRegionDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Sets resumed before subscribing, so the visuals drawn by applyVpnStatus get resumed =
        // true. The second stream calls onTick, which refreshes the traffic figures.
        resumeSubscriptions.add(getVpnController().observeState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(vpnStatus -> applyVpnStatus(vpnStatus)));
        resumeSubscriptions.add(Flowable.interval(0L, 1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTick));
        if (pendingAutoOpen) {
            showAnnouncementIfDue(false);
        }
        // Re-applies the last state through a null state. This redraws the visuals now that
        // resumed is true, and because the old state is no longer ON it cannot start the ON to OFF
        // disconnect delay.
        ConnectionState old = state;
        state = null;
        setConnectionState(old == null ? ConnectionState.UNKNOWN : old);
        // currentRegion is null on first show or after onPause cancelled a pan, so the map is placed
        // again without animation.
        if (currentRegion == null) {
            panMapToRegion(getSavedRegion(), false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears resumed first, so later probe results and private-browse checks see the paused
        // state, then stops the pan and the connect animations.
        resumed = false;
        resumeSubscriptions.clear();
        cancelPanAnimation();
        stopConnectAnimation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the map pan and the button animations along with the view subscriptions, since
        // their views belong to this view.
        viewSubscriptions.clear();
        cancelPanAnimation();
        stopConnectAnimation();
    }

    public final void onTick(Long ignored) {
        updateTrafficStats();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible again, only the "home" popup setting can trigger the
        // dialog; pendingAutoOpen is left untouched. A map not placed while hidden is placed now.
        if (!hidden) {
            showAnnouncementIfDue(true);
            if (currentRegion == null) panMapToRegion(getSavedRegion(), false);
        }
    }

    /**
     * Lets callers outside this class retry the launch popup while it is still pending.
     */
    public void maybeShowPendingAnnouncement() {
        if (pendingAutoOpen) {
            showAnnouncementIfDue(false);
        }
    }

    public final void onPrivateBrowserClick(View view) {
        // canPrivateBrowse is handed over as a callback, so the guard can check the live state
        // whenever it needs to.
        PrivateBrowserGuard.showIntroIfNeeded(requireContext(), this::canPrivateBrowse);
    }

    /**
     * True only while isAdded() holds, the fragment is resumed and the tunnel is fully ON.
     */
    public final boolean canPrivateBrowse() {
        return isAdded() && resumed && state == ConnectionState.ON;
    }

    public final void onThemeToggleClick(View view) {
        // Disabling the view blocks a second tap during the 220 ms half-turn. The theme only
        // changes after the rotation ends.
        view.setEnabled(false);
        view.animate()
                .rotationBy(180f)
                .setDuration(220L)
                .withEndAction(() -> onThemeAnimationEnd(view))
                .start();
    }

    public final void onThemeAnimationEnd(View view) {
        // Skips the switch if isAdded() no longer holds when the animation finishes.
        if (isAdded()) {
            ThemeSwitcher.toggleDarkMode(requireActivity(), view);
        }
    }

    public final void onRegionCardClick(View view) {
        openRegionPicker();
    }

    public final void onAnnounceClick(View view) {
        // With nothing loaded it starts another load and shows the empty message instead of an
        // empty list.
        if (announcements == null || announcements.length() == 0) {
            loadAnnouncements();
            Toast.makeText(requireContext(), R.string.aw_announce_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        UiUtils.showAnnouncements(requireContext(), announcements);
    }

    public final void onConnectClick(View view) {
        requestConnectToggle();
    }

    public final void onStageClick(View view) {
        requestConnectToggle();
    }

    public final void onHubClick(View view) {
        requestConnectToggle();
    }

    /**
     * Maps tunnel status to UI state. Idle gives UNKNOWN and inactive gives OFF. When active,
     * connected gives ON, the WAITING_FOR_NETWORK phase gives WAITING, and any other phase gives
     * CONNECTING.
     */
    public final void applyVpnStatus(TunnelState vpnStatus) {
        ConnectionState next;
        if (vpnStatus.isIdle()) {
            next = ConnectionState.UNKNOWN;
        } else if (!vpnStatus.isActive()) {
            next = ConnectionState.OFF;
        } else {
            TunnelState.ConnectionData data = vpnStatus.connectionData();
            if (data.isConnected()) {
                next = ConnectionState.ON;
            } else if (data.networkConnectionState() == TunnelState.ConnectionData.ConnectionState.WAITING_FOR_NETWORK) {
                next = ConnectionState.WAITING;
            } else {
                next = ConnectionState.CONNECTING;
            }
        }
        setConnectionState(next);
    }

    /**
     * Predicate that drops idle emissions, so a tap is never decided while the tunnel state is
     * still idle.
     */
    public static boolean isNotIdle(TunnelState vpnStatus) {
        return !vpnStatus.isIdle();
    }

    /**
     * An active tunnel is disconnected. When nothing is active, pure auto mode with no override
     * probes first; any other mode starts the VPN through MainActivity right away.
     */
    public final void handleConnectTap(VpnController controller, TunnelState vpnStatus) {
        if (vpnStatus.isActive()) {
            controller.disconnect();
        } else if (ProxyRouter.isPureAutoNoOverride(requireContext())) {
            startAutoProbe();
        } else {
            ((MainActivity) requireActivity()).startVpn();
        }
    }

    // Acts on the first settled tunnel state.
    public final void requestConnectToggle() {
        // Each tap adds a new subscription to resumeSubscriptions, so a tap made while paused is
        // not kept.
        VpnController controller = getVpnController();
        resumeSubscriptions.add(controller.observeState()
                .filter(vpnStatus -> isNotIdle(vpnStatus))
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(vpnStatus -> handleConnectTap(controller, vpnStatus)));
    }

    public final void setConnectionState(ConnectionState next) {
        // Repeating the current state does nothing, so steady status updates do not restart
        // animations.
        if (next == state) {
            return;
        }
        // Going from ON to OFF shows DISCONNECTING briefly first.
        if (next == ConnectionState.OFF && state == ConnectionState.ON) {
            // Example: connectSeq is 4 and ON becomes OFF. DISCONNECTING shows, seq becomes 5 and
            // a callback is posted for 800 ms later. If CONNECTING arrives first, connectSeq
            // becomes 6 and the callback carrying 5 does nothing.
            applyState(ConnectionState.DISCONNECTING);
            int seq = ++connectSeq;
            View rootView = getView();
            if (rootView != null) {
                rootView.postDelayed(() -> onDisconnectTimeout(seq), 800L);
            } else {
                // Without a root view there is nothing to post on, so it falls straight to OFF.
                applyState(ConnectionState.OFF);
            }
            return;
        }
        // Also bumped here, so any direct change cancels a pending disconnect timeout.
        connectSeq++;
        applyState(next);
    }

    public final void onDisconnectTimeout(int seq) {
        // Both checks are needed: the sequence rules out newer changes, and the state check rules
        // out a state applied without going through setConnectionState.
        if (seq == connectSeq && state == ConnectionState.DISCONNECTING) {
            applyState(ConnectionState.OFF);
        }
    }

    public final void applyState(ConnectionState next) {
        // Writes state without the checks in setConnectionState; callers decide whether the change
        // is wanted.
        state = next;
        stopConnectAnimation();
        // Retries a failed or never-started announcement load once the connection settles, but
        // never while one is already running.
        if (announcements == null && !loading
                && (next == ConnectionState.ON || next == ConnectionState.OFF)) {
            loadAnnouncements();
        }
        // No taps during UNKNOWN, when the current status cannot yet be acted on, or during the
        // short DISCONNECTING window.
        connectButton.setEnabled(next != ConnectionState.UNKNOWN && next != ConnectionState.DISCONNECTING);
        if (next == ConnectionState.ON) {
            SystemUtils.markVpnStarted(requireContext());
            // consumeProbeRequest is evaluated first, so the request is used up even when getActivity() is
            // not a MainActivity.
            if (ProxyRouter.consumeProbeRequest() && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).refreshNodes();
            }
        }

        // 0 off, 1 connecting, 2 on, 3 disconnecting
        int visualState = 0;
        if (next == ConnectionState.ON) {
            visualState = 2;
        } else if (next == ConnectionState.CONNECTING || next == ConnectionState.WAITING) {
            visualState = 1;
        } else if (next == ConnectionState.DISCONNECTING) {
            visualState = 3;
        }
        connectVisuals.setConnectionState(visualState, resumed);

        // Only WAITING and UNKNOWN set text here; other states keep whatever was set before, such
        // as the probing title from startAutoProbe.
        if (next == ConnectionState.WAITING) {
            statusTitle.setText(R.string.aw_title_waiting_network);
            statusSubtitle.setText(R.string.aw_sub_waiting_network);
        } else if (next == ConnectionState.UNKNOWN) {
            statusSubtitle.setText(R.string.aw_sub_preparing);
        }
        // Updates the figures now instead of waiting for the next tick, so they switch with the
        // state.
        updateTrafficStats();
    }

    public final void onAnnouncementsLoaded(JSONArray data) {
        announcements = data;
        // The bar is shown only when the first entry is an object, and it is never hidden here.
        JSONObject first = data.length() > 0
                ? data.optJSONObject(0)
                : null;
        if (first != null) {
            announceText.setText(first.optString("title"));
            announceBar.setVisibility(View.VISIBLE);
        }
        // Announcements can arrive after onResume has already tried the pending popup, so this retries
        // it.
        showAnnouncementIfDue(false);
    }

    public final void showAnnouncementIfDue(boolean allowHomeLaunch) {
        // These returns come before pendingAutoOpen is cleared, so a pending popup survives until
        // announcements are loaded and popups are allowed.
        if (!isAdded()
                || announcements == null || announcements.length() == 0) {
            return;
        }
        Context context = requireContext();
        if (ProxyRouter.isAnnouncementPopupSuppressed(context) || SystemUtils.isRestricted()) {
            return;
        }
        String popup = ProxyRouter.getAnnouncementPopup(context);
        boolean shouldShow;
        if (allowHomeLaunch) {
            shouldShow = "home".equals(popup);
        } else {
            // && binds tighter than ||, so this reads "launch" OR ("home" AND !isHidden()). Example:
            // popup "home" and isHidden() true gives false, and the pending flag is still cleared.
            shouldShow = pendingAutoOpen && ("launch".equals(popup) || "home".equals(popup) && !isHidden());
            pendingAutoOpen = false;
        }
        if (shouldShow) {
            // Passes the first entry and the whole array to the dialog.
            AnnouncementDialog.showAnnouncement(context, announcements.optJSONObject(0), announcements);
        }
    }

    public final void openRegionPicker() {
        // A new preference object is created for each tap, and performClick opens its list with
        // the callback already wired.
        RegionListPreference dialog = new RegionListPreference(requireContext());
        dialog.setOnRegionSelectedListener(this::onRegionSelected);
        dialog.performClick();
    }

    public final void onRegionSelected(String region, String node) {
        if (!isAdded()) {
            return;
        }
        // The node to compare against depends on the mode: the free node in free mode, otherwise
        // the hy2 node.
        String savedNode = ProxyRouter.isFreeMode(requireContext())
                ? ProxyRouter.getFreeNode(requireContext())
                : ProxyRouter.getHy2Node(requireContext());
        // The same region and node is a no-op, except in free mode with an empty node. Example:
        // free mode, region "" and node "" both saved: it still saves and reconnects.
        if (region.equals(getSavedRegion()) && node.equals(savedNode)
                && (!ProxyRouter.isFreeMode(requireContext()) || !node.isEmpty())) {
            return;
        }
        preferences.put(getString(R.string.egressRegionPreference), region);
        if (ProxyRouter.isFreeMode(requireContext())) {
            ProxyRouter.saveFreeFixedNode(requireContext(), node);
        } else {
            ProxyRouter.saveHy2Node(requireContext(), node);
        }
        // In route-region mode the change goes through applyRouteRegion, which calls back into
        // toggleConnection. After 4.5 s the route status is checked for a failure toast.
        if (ProxyRouter.isRouteMode(requireContext())) {
            ProxyRouter.applyRouteRegion(requireContext(), region, "", () -> toggleConnection());
            View view = getView();
            if (view != null) {
                view.postDelayed(() -> showRouteUnavailableToast(region), 4500L);
            }
        } else {
            // Otherwise the controller restarts. From OFF or UNKNOWN the VPN is also started,
            // since there may be no tunnel to restart.
            getVpnController().restartTunnel();
            if (state == ConnectionState.OFF || state == ConnectionState.UNKNOWN) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).startVpn();
                }
            }
        }
        // Animated here, unlike the refreshes triggered by model changes.
        updateRegionUi(true);
    }

    public final void toggleConnection() {
        if (!isAdded()) {
            return;
        }
        // Starts the VPN from OFF or UNKNOWN, and restarts it in every other state, including
        // CONNECTING and WAITING.
        if (state == ConnectionState.OFF || state == ConnectionState.UNKNOWN) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).startVpn();
            }
        } else {
            getVpnController().restartTunnel();
        }
    }

    public final void showRouteUnavailableToast(String region) {
        if (!isAdded()) {
            return;
        }
        String status = ProxyRouter.getRouteLastStatus(requireContext());
        // An empty, "connected" or "default" status means there is nothing to report. "closed"
        // gets its own message, and any other value counts as unavailable.
        if (status.isEmpty() || "connected".equals(status) || "default".equals(status)) {
            return;
        }
        int message = "closed".equals(status) ? R.string.aw_route_line_closed : R.string.aw_route_line_unavailable;
        Toast.makeText(requireContext(), getString(message, localizeRegion(region)), Toast.LENGTH_LONG).show();
    }

    public final void panMapToRegion(String region, boolean animated) {
        // Does nothing if the map view is not a WorldMapView or the button has not been bound.
        if (!(regionMap instanceof WorldMapView) || connectButton == null) {
            return;
        }
        WorldMapView map = (WorldMapView) regionMap;
        cancelPanAnimation();
        // Before layout the sizes are zero. The retry is posted to run after layout and always
        // uses animated = false, so the first placement jumps. A hidden tab is never laid out, so
        // it gets no retry; onHiddenChanged places the map when the tab is shown.
        if (map.getWidth() == 0 || map.getHeight() == 0 || connectButton.getWidth() == 0) {
            if (!isHidden()) map.post(() -> retryPanMap(region));
            return;
        }

        float viewWidth = map.getWidth();
        float viewHeight = map.getHeight();
        // Cover-style scaling: the larger ratio fills both sides. Example: view 1080x600 and
        // bitmap 2000x1000 give max(0.54, 0.6) = 0.6, so the scaled size is 1200x600.
        float scale = Math.max(
                viewWidth / map.getBitmapWidth(),
                viewHeight / map.getBitmapHeight()
        );
        float scaledWidth = map.getBitmapWidth() * scale;
        float scaledHeight = map.getBitmapHeight() * scale;
        // Anchor ratios on the map; the empty region (auto) keeps the defaults.
        float offsetRatioX = 0.73f;
        float offsetRatioY = 0.53f;
        if ("JP".equals(region)) {
            offsetRatioX = 0.83f;
            offsetRatioY = 0.43f;
        } else if ("US".equals(region)) {
            offsetRatioX = 0.22f;
            offsetRatioY = 0.43f;
        } else if ("HK".equals(region)) {
            offsetRatioX = 0.76f;
            offsetRatioY = 0.56f;
        } else if ("SG".equals(region)) {
            offsetRatioX = 0.75f;
            offsetRatioY = 0.67f;
        } else if (!"".equals(region)) {
            // Regions without a hard-coded anchor take their ratios from RegionCoords.
            float[] coords = RegionCoords.coordsOf(region);
            offsetRatioX = coords[0];
            offsetRatioY = coords[1];
        }
        // Both offsets are zero or negative, moving the oversized bitmap left and up. Example:
        // (1080 - 1200) * 0.73 = -87.6 horizontally and (600 - 600) * 0.53 = 0 vertically.
        float targetX = (viewWidth - scaledWidth) * offsetRatioX;
        float targetY = (viewHeight - scaledHeight) * offsetRatioY;
        // Jumps immediately and commits the region when no animation is wanted or the map is
        // already there.
        if (!animated || region.equals(currentRegion)) {
            map.setTransform(scale, targetX, targetY);
            currentRegion = region;
            return;
        }

        float startX = map.getPanX();
        float startY = map.getPanY();
        // Wrap horizontally so the pan takes the shorter way round.
        while (targetX - startX > scaledWidth / 2f) {
            // Example: scaledWidth 1200, start -900, target -87.6. The gap of 812.4 is more than
            // 600, so the target becomes -1287.6 and the gap becomes -387.6.
            targetX -= scaledWidth;
        }
        while (targetX - startX < -scaledWidth / 2f) {
            targetX += scaledWidth;
        }

        // A final copy, so the update lambda can capture the adjusted target.
        float endX = targetX;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(750L);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(value -> updateMapPan(
                map,
                scale,
                startX,
                endX,
                startY,
                targetY,
                value
        ));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // cancelPanAnimation clears panAnimator before calling cancel(). Because Android
                // reports the end after a cancel, this check stops a cancelled pan from committing
                // its region.
                if (panAnimator == animator) {
                    panAnimator = null;
                    currentRegion = region;
                }
            }
        });
        panAnimator = animator;
        animator.start();
    }

    public static void updateMapPan(
            WorldMapView map,
            float scale,
            float startX,
            float endX,
            float startY,
            float endY,
            ValueAnimator animation
    ) {
        // The interpolator has already eased the fraction, so plain linear blending gives the
        // eased path. Example: at 0.5 the pan sits halfway between start and end on both axes.
        float progress = (float) animation.getAnimatedValue();
        map.setTransform(
                scale,
                startX + (endX - startX) * progress,
                startY + (endY - startY) * progress
        );
    }

    public final void retryPanMap(String region) {
        // The posted retry after layout never animates.
        panMapToRegion(region, false);
    }

    public final void cancelPanAnimation() {
        ValueAnimator animator = panAnimator;
        // The field is cleared before cancel(), so the end listener sees a mismatch. currentRegion
        // is only reset when a pan was actually running.
        panAnimator = null;
        if (animator != null) {
            animator.cancel();
            currentRegion = null;
        }
    }

    public final void startAutoProbe() {
        // Sets the probing title and subtitle before the state change; applyState does not
        // overwrite them in CONNECTING.
        statusTitle.setText(R.string.aw_auto_probing);
        statusSubtitle.setText(R.string.aw_sub_preparing);
        setConnectionState(ConnectionState.CONNECTING);
        resumeSubscriptions.add(ProxyRouter.probeAsync(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onProbeResult(result), error -> onProbeError(error)));
    }

    public final void onProbeResult(String[] result) {
        // The probe's String[] result is not used. On success the VPN starts only while the
        // fragment is still resumed.
        if (resumed && getActivity() != null && isAdded() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).startVpn();
        }
    }

    public final void onProbeError(Throwable error) {
        // On error the VPN is still started, without checking resumed.
        if (isAdded() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).startVpn();
        }
    }

    public final void refreshRegionDisplay() {
        updateRegionUi(false);
    }

    public final void updateRegionUi(boolean animate) {
        String region = getSavedRegion();
        // The flag is set for every region first, then replaced by the auto icon when the region
        // is "".
        regionFlag.setImageResource(RegionListPreference.getFlagRes(region));
        if ("".equals(region)) {
            regionFlag.setImageDrawable(ViewHelper.autoRegionIcon(requireContext()));
            regionName.setText(R.string.aw_region_auto);
        } else {
            regionName.setText(RegionListPreference.getNameRes(region));
        }
        String selectedName = ProxyRouter.getSelectedServerName(requireContext());
        // Appends the chosen server's name through a format string that combines the region name
        // with it.
        if (!selectedName.isEmpty()) {
            regionName.setText(getString(R.string.aw_region_with_node, regionName.getText(), selectedName));
        }
        panMapToRegion(region, animate);
    }

    public final TextView bindStatItem(View item, int iconRes, int labelRes) {
        ((ImageView) item.findViewById(R.id.stat_icon)).setImageResource(iconRes);
        ((TextView) item.findViewById(R.id.stat_label)).setText(labelRes);
        return item.findViewById(R.id.stat_value);
    }

    public final void updateTrafficStats() {
        // Called from applyState and every tick; returns early until onViewCreated has bound the
        // stat views.
        if (statTime == null) {
            return;
        }
        TrafficMonitor.TrafficSnapshot traffic = TrafficMonitor.snapshot();
        // Real figures only appear when ON and the monitor reports a non-zero start time. ON
        // without a start time shows the zero figure for time; every other state shows
        // placeholders.
        if (state == ConnectionState.ON && traffic.getStartTime() != 0L) {
            statTime.setText(DateUtils.formatElapsedTime(traffic.getDuration() / 1000L));
            statUp.setText(UiUtils.formatSpeed(traffic.getUploadBytes()));
            statDown.setText(UiUtils.formatSpeed(traffic.getDownloadBytes()));
        } else {
            String empty = getString(R.string.aw_stat_empty);
            statTime.setText(state == ConnectionState.ON ? DateUtils.formatElapsedTime(0L) : empty);
            statUp.setText(empty);
            statDown.setText(empty);
        }
    }

    public final void stopConnectAnimation() {
        if (connectVisuals != null) {
            connectVisuals.resetAnimations();
        }
    }

    public final String getSavedRegion() {
        // "" is the default and means automatic region selection everywhere in this class.
        return preferences.getString(getString(R.string.egressRegionPreference), "");
    }

    public final String localizeRegion(String region) {
        // If the name lookup throws, the raw region code is shown instead.
        try {
            return getString(RegionListPreference.getNameRes(region));
        } catch (Exception ignored) {
            return region;
        }
    }

    public final VpnController getVpnController() {
        // Assumes requireActivity() is a MainActivity; the cast throws otherwise.
        return ((MainActivity) requireActivity()).getVpnController();
    }

    public final void refreshMainActivity(Boolean ignored) {
        // Only acts when getActivity() is a MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshNodes();
        }
    }

    public final void loadAnnouncements() {
        // Sets loading before the chain starts, so applyState does not start a second load.
        // clearLoadingFlag is passed to doFinally() in the chain.
        loading = true;
        Context context = requireContext();
        // The chain starts with fetchFreeNodeList, whose value goes to refreshMainActivity. It
        // then builds, in order, the server fetch, the route info refresh and the announcements
        // request, all with the context captured once. The final value reaches
        // onAnnouncementsLoaded.
        viewSubscriptions.add(ProxyRouter.fetchFreeNodeList(context)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(value -> refreshMainActivity(value))
                .flatMap(value -> fetchServers(context, value))
                .flatMap(value -> refreshRouteInfo(context, value))
                .flatMap(value -> fetchAnnouncements(context, value))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> clearLoadingFlag())
                .subscribe(value -> onAnnouncementsLoaded(value), error -> ignoreError(error)));
    }

    /**
     * The Boolean from the previous step is ignored; only the context is used.
     */
    public static SingleSource<Boolean> fetchServers(Context context, Boolean ignored) {
        return ProxyRouter.fetchServers(context);
    }

    public static SingleSource<Boolean> refreshRouteInfo(Context context, Boolean ignored) {
        return ProxyRouter.refreshRouteInfoAsync(context);
    }

    public static SingleSource<JSONArray> fetchAnnouncements(Context context, Boolean ignored) {
        return ApiClient.getInstance(context).getAnnouncements();
    }

    /**
     * Errors are dropped, so a failed load leaves announcements as they were and the announce bar
     * unchanged.
     */
    public static void ignoreError(Throwable ignored) {
    }

    public final void clearLoadingFlag() {
        // Once cleared, applyState can start a new load while announcements is still null.
        loading = false;
    }
}
