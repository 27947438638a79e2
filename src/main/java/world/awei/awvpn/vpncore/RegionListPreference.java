/*
 * Shows the chosen egress region's flag and opens a dialog for picking a region, and in some modes
 * a single node under a region, from data read through ProxyRouter. onClick builds and shows the dialog,
 * and may first run an auto probe with a status overlay. showRegionList then creates a
 * RegionAdapter whose rows come from one of three sources, chosen by its hy2, latencyMode and
 * routeMode flags. The pending choice lives in the adapter until onConfirm hands region and node
 * to the listener. dialogShowing, adapter, recycler and speedStatus exist only while the dialog is
 * open; onDialogDismissed resets them, so late callbacks find nothing to update and return.
 */
package world.awei.awvpn.vpncore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import net.grandcentrix.tray.AppPreferences;

import unnamed.CsvUtils;
import unnamed.LatencyUtil;
import unnamed.ProxyRouter;
import unnamed.UiUtils;

import world.awei.awvpn.R;

public class RegionListPreference extends Preference {
    /**
     * Pairs a region code with its display-name string resource and flag drawable resource;
     * REGIONS stores each one under the same code.
     */
    public static class RegionInfo {
        public String code;
        public int nameRes;
        public int flagRes;

        public RegionInfo(String code, int nameRes, int flagRes) {
            this.code = code;
            this.nameRes = nameRes;
            this.flagRes = flagRes;
        }
    }

    /**
     * Fallback list for rebuildRows' plain mode, used when the "knownRegionsPreference" CSV splits
     * to nothing. Each code still has to be a key of REGIONS to produce a row.
     */
    public static final String[] PRESET_REGIONS = {
            "US", "JP", "SG", "GB", "DE", "NL", "FR", "CA", "AU", "KR"
    };

    /**
     * Static lookup shared by every instance and filled once by the static block. rebuildRows
     * skips any code that is not a key here, so bindCountryRow can read nameRes and flagRes
     * without a null check.
     */
    public static final HashMap<String, RegionInfo> REGIONS = new HashMap<>();

    static {
        // The auto row is built with code "", and loadSelectedRegion's preference default is also
        // "", so both of them resolve to this entry.
        REGIONS.put("", new RegionInfo("", R.string.aw_region_any, R.drawable.flag_any));
        REGIONS.put("AE", new RegionInfo("AE", R.string.aw_region_ae, R.drawable.flag_ae));
        REGIONS.put("AR", new RegionInfo("AR", R.string.aw_region_ar, R.drawable.flag_ar));
        REGIONS.put("AT", new RegionInfo("AT", R.string.aw_region_at, R.drawable.flag_at));
        REGIONS.put("AU", new RegionInfo("AU", R.string.aw_region_au, R.drawable.flag_au));
        REGIONS.put("BE", new RegionInfo("BE", R.string.aw_region_be, R.drawable.flag_be));
        REGIONS.put("BG", new RegionInfo("BG", R.string.aw_region_bg, R.drawable.flag_bg));
        REGIONS.put("BR", new RegionInfo("BR", R.string.aw_region_br, R.drawable.flag_br));
        REGIONS.put("CA", new RegionInfo("CA", R.string.aw_region_ca, R.drawable.flag_ca));
        REGIONS.put("CH", new RegionInfo("CH", R.string.aw_region_ch, R.drawable.flag_ch));
        REGIONS.put("CL", new RegionInfo("CL", R.string.aw_region_cl, R.drawable.flag_cl));
        REGIONS.put("CZ", new RegionInfo("CZ", R.string.aw_region_cz, R.drawable.flag_cz));
        REGIONS.put("DE", new RegionInfo("DE", R.string.aw_region_de, R.drawable.flag_de));
        REGIONS.put("DK", new RegionInfo("DK", R.string.aw_region_dk, R.drawable.flag_dk));
        REGIONS.put("EE", new RegionInfo("EE", R.string.aw_region_ee, R.drawable.flag_ee));
        REGIONS.put("ES", new RegionInfo("ES", R.string.aw_region_es, R.drawable.flag_es));
        REGIONS.put("FI", new RegionInfo("FI", R.string.aw_region_fi, R.drawable.flag_fi));
        REGIONS.put("FR", new RegionInfo("FR", R.string.aw_region_fr, R.drawable.flag_fr));
        REGIONS.put("GB", new RegionInfo("GB", R.string.aw_region_gb, R.drawable.flag_gb));
        REGIONS.put("HU", new RegionInfo("HU", R.string.aw_region_hu, R.drawable.flag_hu));
        REGIONS.put("ID", new RegionInfo("ID", R.string.aw_region_id, R.drawable.flag_id));
        REGIONS.put("IE", new RegionInfo("IE", R.string.aw_region_ie, R.drawable.flag_ie));
        REGIONS.put("IN", new RegionInfo("IN", R.string.aw_region_in, R.drawable.flag_in));
        REGIONS.put("IS", new RegionInfo("IS", R.string.aw_region_is, R.drawable.flag_is));
        REGIONS.put("IT", new RegionInfo("IT", R.string.aw_region_it, R.drawable.flag_it));
        REGIONS.put("JP", new RegionInfo("JP", R.string.aw_region_jp, R.drawable.flag_jp));
        REGIONS.put("KE", new RegionInfo("KE", R.string.aw_region_ke, R.drawable.flag_ke));
        REGIONS.put("KR", new RegionInfo("KR", R.string.aw_region_kr, R.drawable.flag_kr));
        REGIONS.put("LT", new RegionInfo("LT", R.string.aw_region_lt, R.drawable.flag_lt));
        REGIONS.put("LV", new RegionInfo("LV", R.string.aw_region_lv, R.drawable.flag_lv));
        REGIONS.put("MX", new RegionInfo("MX", R.string.aw_region_mx, R.drawable.flag_mx));
        REGIONS.put("NL", new RegionInfo("NL", R.string.aw_region_nl, R.drawable.flag_nl));
        REGIONS.put("NO", new RegionInfo("NO", R.string.aw_region_no, R.drawable.flag_no));
        REGIONS.put("PL", new RegionInfo("PL", R.string.aw_region_pl, R.drawable.flag_pl));
        REGIONS.put("RO", new RegionInfo("RO", R.string.aw_region_ro, R.drawable.flag_ro));
        REGIONS.put("RS", new RegionInfo("RS", R.string.aw_region_rs, R.drawable.flag_rs));
        REGIONS.put("SE", new RegionInfo("SE", R.string.aw_region_se, R.drawable.flag_se));
        REGIONS.put("SG", new RegionInfo("SG", R.string.aw_region_sg, R.drawable.flag_sg));
        REGIONS.put("SK", new RegionInfo("SK", R.string.aw_region_sk, R.drawable.flag_sk));
        REGIONS.put("TW", new RegionInfo("TW", R.string.aw_region_tw, R.drawable.flag_tw));
        REGIONS.put("US", new RegionInfo("US", R.string.aw_region_us, R.drawable.flag_us));
        REGIONS.put("ZA", new RegionInfo("ZA", R.string.aw_region_za, R.drawable.flag_za));
        REGIONS.put("HK", new RegionInfo("HK", R.string.aw_region_hk, R.drawable.flag_hk));
        REGIONS.put("IL", new RegionInfo("IL", R.string.aw_region_il, R.drawable.flag_il));
        REGIONS.put("RU", new RegionInfo("RU", R.string.aw_region_ru, R.drawable.flag_ru));
        REGIONS.put("IR", new RegionInfo("IR", R.string.aw_region_ir, R.drawable.flag_ir));
        REGIONS.put("VN", new RegionInfo("VN", R.string.aw_region_vn, R.drawable.flag_vn));
        REGIONS.put("IN", new RegionInfo("IN", R.string.aw_region_in, R.drawable.flag_in));
    }

    /**
     * Preference store that supplies the egress region code and the "knownRegionsPreference" CSV
     * of region codes.
     */
    public final AppPreferences prefs;
    /**
     * Null whenever the stored code is not a key of REGIONS. In that case onBindViewHolder skips the flag update,
     * and showRegionList starts the adapter with "" as its region.
     */
    public RegionInfo selectedRegion;
    /**
     * Assigned in onBindViewHolder. updateFlagImage assumes that both this and selectedRegion are set.
     */
    public ImageView flagImage;
    /**
     * onConfirm returns without doing anything while this is null, including the route-mode write
     * to ProxyRouter.
     */
    public OnRegionSelectedListener listener;
    /**
     * Set in showRegionList and cleared on dismiss. notifyRowsChanged reads it to decide whether
     * to defer its notification.
     */
    public RecyclerView recycler;
    /**
     * The adapter for the dialog that is open now. Async callbacks compare their captured adapter
     * against this field and drop results meant for an older one.
     */
    public RegionAdapter adapter;

    /**
     * Holds the route-node fetch that showRegionList adds in latency mode. onClick calls its clear() method
     * before building a new dialog, and onDialogDismissed calls it as well.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Result of the latest LatencyUtil.observeState chain. Its dispose() method is called before a new
     * probe replaces it and when the dialog is dismissed.
     */
    public Disposable pendingProbe;

    /**
     * True from dialog.show() until the dismiss listener runs. showRegionList, startLatencyProbe,
     * refreshIfShowing and both latency handlers check it first.
     */
    public boolean dialogShowing;

    /**
     * Dialog text that is shown only while latency results are still pending in latency mode.
     */
    public TextView speedStatus;

    public RegionListPreference(Context context) {
        this(context, null);
    }

    /**
     * prefs has to be assigned before loadSelectedRegion runs, because that method reads from it.
     */
    public RegionListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = new AppPreferences(context);
        setWidgetLayoutResource(R.layout.region_selector_pref_widget_layout);
        loadSelectedRegion();
    }

    /**
     * Codes that are not in REGIONS fall back to the any-region flag, so callers always get a
     * usable drawable id.
     */
    public static int getFlagRes(String code) {
        RegionInfo info = REGIONS.get(code);
        return info != null ? info.flagRes : R.drawable.flag_any;
    }

    /**
     * Same fallback as getFlagRes, but returns the any-region name string.
     */
    public static int getNameRes(String code) {
        RegionInfo info = REGIONS.get(code);
        return info != null ? info.nameRes : R.string.aw_region_any;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The flag is set through a posted task rather than directly. With no selected region this
        // is skipped, and the layout's own image stays.
        flagImage = (ImageView) holder.findViewById(R.id.flagView);
        if (selectedRegion != null) {
            flagImage.post(this::updateFlagImage);
        }
    }

    /**
     * Builds a fresh dialog on every call. Depending on ProxyRouter's auto state, it either shows
     * a probing overlay and waits for the probe or goes straight to the list.
     */
    @Override
    public void onClick() {
        disposables.clear();
        View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_list_preference, null);
        speedStatus = dialogView.findViewById(R.id.region_speed_status);
        View listBody = dialogView.findViewById(R.id.region_list_body);
        float d = getContext().getResources().getDisplayMetrics().density;
        // The list body is capped at the smaller of 340dp and half the screen height. With density
        // 2.0 on a 1600px-tall screen this gives min(680, 800) = 680px.
        int listHeight = (int) Math.min(340 * d, getContext().getResources().getDisplayMetrics().heightPixels * 0.5f);
        listBody.getLayoutParams().height = listHeight;
        Dialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setPositiveButton(R.string.aw_confirm, this::onConfirm)
                .setNegativeButton(R.string.aw_cancel, null)
                .setCancelable(true)
                .create();
        // Registered before show, so the teardown in onDialogDismissed runs no matter how the
        // dialog is closed.
        dialog.setOnDismissListener(this::onDialogDismissed);
        dialog.show();
        // Set only after show. The probe and list paths that follow all return early unless this
        // flag is true.
        dialogShowing = true;
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.aw_bg_dialog);
            int maxW = (int) (390 * d);
            int screenW = getContext().getResources().getDisplayMetrics().widthPixels;
            // Width is the smaller of 390dp and the screen width minus 32dp. At density 3.0 on a
            // 1080px screen this is min(1170, 1080 - 96) = 984px.
            int dw = Math.min(maxW, screenW - (int) (32 * d));
            dialog.getWindow().setLayout(dw, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Record the auto-probe state to a private file.
        try {
            FileOutputStream fos2 = getContext().openFileOutput("auto_probe_need.txt", Context.MODE_PRIVATE);
            fos2.write(("need=" + ProxyRouter.isPureAutoNoOverride(getContext())
                    + " mode=" + ProxyRouter.getEffectiveMode(getContext())
                    + " probed=" + ProxyRouter.getAutoProbeMode(getContext()))
                    .getBytes("UTF-8"));
            fos2.close();
        } catch (Exception e) { /* ignore */ }
        // Only in this case is the list delayed until a probe completes. The progress overlay
        // stays up until scheduleProbeResult or onProbeError replaces it.
        if (ProxyRouter.isPureAutoNoOverride(getContext())) {
            showProbing(dialogView);
            // Probe start time on the monotonic clock. scheduleProbeResult uses it to keep the
            // probing status on screen for a minimum time.
            long startedAt = SystemClock.elapsedRealtime();
            // The first lambda hands the probed String[] to scheduleProbeResult; the second hands
            // any Throwable to onProbeError.
            ProxyRouter.probeAsync(getContext())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(probed -> scheduleProbeResult(startedAt, dialogView, probed),
                            t -> onProbeError(dialogView, t));
        } else {
            showRegionList(dialogView);
        }
    }

    /**
     * Click handler for the route-mode "load failed" hint. It requests a route-info refresh and
     * rebuilds the rows whatever the result is.
     */
    public final void retryLoad(View hint) {
        ProxyRouter.refreshRouteInfoAsync(getContext()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> refreshAdapter(ok));
    }

    /**
     * Rebuilds the rows only when the route-info refresh reported true and an adapter still
     * exists.
     */
    public final void refreshIfConnected(Boolean connected) {
        if (connected && adapter != null) {
            adapter.rebuildRows();
        }
    }

    /**
     * Ignores the fetch result and rebuilds only while the dialog that started the fetch is still
     * showing.
     */
    public final void refreshIfShowing(Boolean ok) {
        if (dialogShowing && adapter != null) {
            adapter.rebuildRows();
        }
    }

    /**
     * The view passed in is the clicked empty hint, because requestRefresh is registered as its
     * click listener. So it is the hint that gets hidden, and only once a rebuild produces at
     * least one country row.
     */
    public final void refreshAndHide(View hint, Boolean ok) {
        if (adapter != null) {
            adapter.rebuildRows();
            if (adapter.getCountryCount() > 0) {
                hint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Latency mode refetches route nodes; every other mode refetches the server list. Either way
     * the result goes to refreshAndHide.
     */
    public final void requestRefresh(View hint) {
        ((adapter != null && adapter.latencyMode)
                ? ProxyRouter.fetchRouteNodes(getContext())
                : ProxyRouter.fetchServers(getContext()))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                ok -> refreshAndHide(hint, ok));
    }

    /**
     * Rebuilds whenever an adapter exists, ignoring the result value.
     */
    public final void refreshAdapter(Boolean ok) {
        if (adapter != null) adapter.rebuildRows();
    }

    /**
     * target is the adapter captured in startLatencyProbe. If the dialog was closed, or reopened
     * with a new adapter, this result is dropped instead of landing on the wrong list.
     */
    public final void applyLatencyResult(RegionAdapter target, LatencyUtil.ProbeState probe) {
        if (!dialogShowing || adapter != target) return;
        target.latencyResult = probe.result;
        // probe.usable becomes latencyPending, which makes bindNodeRow show the pending label for
        // nodes that have no measurement yet.
        target.latencyPending = probe.usable;
        if (speedStatus != null) {
            speedStatus.setVisibility(target.latencyPending ? View.VISIBLE : View.GONE);
        }
        // Notifies the full row range so that node rows bind again with the new latency
        // values.
        target.notifyItemRangeChanged(0, target.getItemCount());
    }

    /**
     * On a probe error, pending is cleared and the results are replaced by whatever
     * LatencyUtil.unmeasuredResults builds from the stored free nodes. Node rows then fall to the
     * unavailable label unless that result reports a positive latency.
     */
    public final void applyLatencyError(RegionAdapter target, Throwable ignored) {
        if (!dialogShowing || adapter != target) return;
        target.latencyPending = false;
        if (speedStatus != null) {
            speedStatus.setVisibility(View.GONE);
        }
        target.latencyResult = LatencyUtil.unmeasuredResults(ProxyRouter.loadFreeNodes(getContext()));
        target.notifyItemRangeChanged(0, target.getItemCount());
    }

    /**
     * Runs only through the task posted in onBindViewHolder, after the selected-region check there.
     */
    public final void updateFlagImage() {
        this.flagImage.setImageResource(this.selectedRegion.flagRes);
    }

    /**
     * In route mode the chosen region and node are written to ProxyRouter before the listener
     * hears of them. Cancel goes straight to dismiss, so nothing is applied.
     */
    public final void onConfirm(DialogInterface dialog, int which) {
        if (adapter == null || listener == null) return;
        if (adapter.routeMode) {
            ProxyRouter.applyRegion(getContext(), adapter.selectedRegion, adapter.selectedNode);
        }
        listener.onRegionSelected(adapter.selectedRegion, adapter.selectedNode);
    }

    /**
     * Clearing these fields makes every later async callback either fail its dialogShowing or
     * adapter check, or find null views.
     */
    public final void onDialogDismissed(DialogInterface dialog) {
        dialogShowing = false;
        disposables.clear();
        if (pendingProbe != null) {
            pendingProbe.dispose();
        }
        adapter = null;
        recycler = null;
        speedStatus = null;
    }

    /**
     * The list is shown only when the first probed entry is a non-empty string; a null array, an
     * empty array or an empty first entry shows the failure status. Any exception here is
     * swallowed.
     */
    public final void onProbeResult(String[] probed, View dialogView) {
        try {
            if (probed != null && probed.length > 0 && !probed[0].isEmpty()) {
                showRegionList(dialogView);
            } else {
                showStatus(dialogView, R.string.aw_auto_probe_failed);
            }
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Keeps the probing status visible for at least 900ms. If the probe took 300ms, delay = max(0,
     * 900 - 300) = 600ms; if it took 1200ms, delay = max(0, -300) = 0.
     */
    public final void scheduleProbeResult(long startedAt, View dialogView, String[] probed) {
        long minVisibleMs = 900L;
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        long delay = Math.max(0L, minVisibleMs - elapsed);
        dialogView.postDelayed(() -> onProbeResult(probed, dialogView), delay);
    }

    /**
     * The error itself is discarded and only the failure message is shown.
     */
    public final void onProbeError(View dialogView, Throwable t) {
        showStatus(dialogView, R.string.aw_auto_probe_failed);
    }

    /**
     * Uses the probing message, which keeps the progress indicator visible in showStatus.
     */
    public final void showProbing(View dialogView) {
        showStatus(dialogView, R.string.aw_auto_probing);
    }

    /**
     * Can be reached through a delayed post after the dialog has closed, and this guard then stops
     * it from building an adapter.
     */
    public final void showRegionList(View dialogView) {
        if (!dialogShowing) return;

        // Append a load timestamp to a private file.
        try {
            FileOutputStream fos = getContext().openFileOutput("auto_probe_load.txt",
                    Context.MODE_PRIVATE | Context.MODE_APPEND);
            fos.write((SystemClock.elapsedRealtime() + " load\n").getBytes("UTF-8"));
            fos.close();
        } catch (Exception ignored) { }

        // recycler is assigned before the adapter's first rebuildRows, so notifyRowsChanged can
        // already consult it.
        recycler = dialogView.findViewById(R.id.recycler_view);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setHasFixedSize(true);
        recycler.setItemViewCacheSize(24);
        recycler.setItemAnimator(null);

        adapter = new RegionAdapter(getContext());
        // hy2 also covers free mode, so latencyMode always implies hy2. rebuildRows tests hy2
        // before routeMode, which means the hy2 branch wins when both are set.
        adapter.hy2 = ProxyRouter.isHy2Mode(getContext()) || ProxyRouter.isFreeMode(getContext());
        adapter.latencyMode = ProxyRouter.isFreeMode(getContext());
        adapter.routeMode = ProxyRouter.isRouteMode(getContext());
        adapter.selectedRegion = selectedRegion != null ? selectedRegion.code : "";
        // The saved node is free-mode or hy2 depending on latencyMode. If one is set, its region
        // is pre-expanded so that its node row exists and findSelectedIndex can reach it.
        adapter.selectedNode = adapter.latencyMode
                ? ProxyRouter.getFreeNode(getContext())
                : ProxyRouter.getHy2Node(getContext());
        if (!adapter.selectedNode.isEmpty()) {
            String expandRegion = adapter.latencyMode
                    ? ProxyRouter.getFreeNodeRegion(getContext())
                    : ProxyRouter.getSelectedRegionCode(getContext());
            if (expandRegion != null && !expandRegion.isEmpty()) {
                adapter.expandedCountries.add(expandRegion);
            }
        }
        // Rows are built before setAdapter, so the first layout already has the full list.
        adapter.rebuildRows();
        if (adapter.latencyMode) {
            startLatencyProbe();
        }
        // Route mode refreshes per-region route info. Latency mode refetches nodes, and only that
        // fetch is added to disposables.
        if (adapter.routeMode) {
            ProxyRouter.refreshRouteInfoAsync(getContext())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ok -> refreshIfConnected(ok));
        } else if (adapter.latencyMode) {
            disposables.add(ProxyRouter.fetchRouteNodes(getContext())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ok -> refreshIfShowing(ok)));
        }
        recycler.setAdapter(adapter);

        // Swaps the overlay, which may still show the probing status, for the list.
        dialogView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.progress_overlay).setVisibility(View.GONE);

        // In hy2 mode an empty list gets a default hint that refetches when tapped; otherwise the
        // selected row's index is passed to recycler.scrollToPosition.
        if (adapter.hy2) {
            if (adapter.getCountryCount() > 0) {
                int selected = adapter.findSelectedIndex();
                if (selected >= 0) recycler.scrollToPosition(selected);
            } else {
                TextView emptyHint = dialogView.findViewById(R.id.empty_hint);
                emptyHint.setText(R.string.aw_region_default_hint);
                emptyHint.setVisibility(View.VISIBLE);
                emptyHint.setOnClickListener(this::requestRefresh);
            }
        } else {
            if (adapter.routeMode && adapter.getCountryCount() == 0) {
                TextView emptyHint = dialogView.findViewById(R.id.empty_hint);
                emptyHint.setText(R.string.aw_region_load_failed);
                emptyHint.setVisibility(View.VISIBLE);
                emptyHint.setOnClickListener(this::retryLoad);
            }
            // The plain mode falls back to PRESET_REGIONS in this same case, so this hint goes
            // together with the preset list.
            if (!adapter.routeMode && CsvUtils.split(prefs.getString("knownRegionsPreference", "")).isEmpty()) {
                TextView emptyHint = dialogView.findViewById(R.id.empty_hint);
                emptyHint.setText(R.string.aw_region_default_hint);
                emptyHint.setVisibility(View.VISIBLE);
            }
            int selected = adapter.findSelectedIndex();
            if (selected >= 0) recycler.scrollToPosition(selected);
        }
    }

    /**
     * Captures the current adapter as target, so that results arriving after a rebuild of the
     * dialog are compared against the adapter they were started for.
     */
    public final void startLatencyProbe() {
        if (!dialogShowing || adapter == null || !adapter.latencyMode) return;
        if (pendingProbe != null) {
            pendingProbe.dispose();
        }
        RegionAdapter target = adapter;
        pendingProbe = LatencyUtil.observeState(getContext())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        probe -> applyLatencyResult(target, (LatencyUtil.ProbeState) probe),
                        t -> applyLatencyError(target, (Throwable) t));
    }

    /**
     * Hides the list with INVISIBLE and raises the overlay. The progress indicator is hidden only
     * for the failure message, so every other message is shown with it. Missing views are skipped.
     */
    public final void showStatus(View dialogView, int messageRes) {
        View list = dialogView.findViewById(R.id.recycler_view);
        if (list != null) list.setVisibility(View.INVISIBLE);
        View progress = dialogView.findViewById(R.id.region_progress);
        if (progress != null) {
            progress.setVisibility(messageRes == R.string.aw_auto_probe_failed
                    ? View.GONE : View.VISIBLE);
        }
        TextView tip = dialogView.findViewById(R.id.region_tip);
        if (tip != null) tip.setText(messageRes);
        View overlay = dialogView.findViewById(R.id.progress_overlay);
        if (overlay != null) overlay.setVisibility(View.VISIBLE);
    }

    /**
     * An unknown or empty stored code leaves selectedRegion null and skips setSummary; a code found in
     * REGIONS passes its name resource to setSummary.
     */
    public void loadSelectedRegion() {
        String selected = prefs.getString(getContext().getString(R.string.egressRegionPreference), "");
        selectedRegion = REGIONS.get(selected);
        if (selectedRegion != null) setSummary(selectedRegion.nameRes);
    }

    public void setOnRegionSelectedListener(OnRegionSelectedListener cl) {
        listener = cl;
    }

    /**
     * Opens the same dialog as onClick by calling it directly.
     */
    public void showDialog() {
        onClick();
    }

    public interface OnRegionSelectedListener {
        /**
         * region is a REGIONS code, with "" meaning the auto row. node is the chosen node link, or
         * "" when a whole region was picked.
         */
        void onRegionSelected(String region, String node);
    }

    /**
     * One flat list entry. label and nodeLink are set only for node rows (the node's title or name
     * and its outbound or uri); nodeCount is set only for country rows.
     */
    public static class ListRow {
        public final int type;
        public final String code;
        public final String label;
        public final String nodeLink;
        public final int nodeCount;

        public ListRow(int type, String code, String label, String nodeLink, int nodeCount) {
            this.type = type;
            this.code = code;
            this.label = label;
            this.nodeLink = nodeLink;
            this.nodeCount = nodeCount;
        }
    }

    /**
     * Used for both the auto row and country rows, which share one layout.
     */
    public class CountryViewHolder extends RecyclerView.ViewHolder {
        public final ImageView flagImage;
        public final TextView nameText;
        public final TextView countText;
        public final ImageView chevron;
        public final RadioButton radioButton;

        public CountryViewHolder(View view) {
            super(view);
            flagImage = view.findViewById(R.id.regionRowImage);
            UiUtils.setRoundedCorners(flagImage, 4.0F);
            nameText = view.findViewById(R.id.regionRowText);
            countText = view.findViewById(R.id.regionRowCount);
            chevron = view.findViewById(R.id.regionRowChevron);
            radioButton = view.findViewById(R.id.regionRowRadioButton);
        }
    }

    /**
     * Used only for node rows inserted under an expanded country.
     */
    public class NodeViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView tagText;
        public final TextView latencyText;
        public final ImageView checkIcon;

        public NodeViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.regionRowText);
            tagText = view.findViewById(R.id.regionRowTag);
            latencyText = view.findViewById(R.id.regionRowLatency);
            checkIcon = view.findViewById(R.id.regionRowCheck);
        }
    }

    /**
     * Keeps the rows as one flat list that rebuildRows regenerates from scratch, along with the
     * in-dialog choice (selectedRegion, selectedNode). onConfirm reads that choice.
     */
    public class RegionAdapter extends RecyclerView.Adapter {
        // Row kinds: the leading "auto" row, a country row and a node row under an expanded country.
        private static final int TYPE_AUTO = 0;
        private static final int TYPE_COUNTRY = 1;
        private static final int TYPE_NODE = 2;
        // View types: node rows use their own layout, all other rows the country layout.
        private static final int VIEW_TYPE_COUNTRY = 0;
        private static final int VIEW_TYPE_NODE = 1;

        public final LayoutInflater inflater;
        public final List<ListRow> rows = new ArrayList<>();
        /**
         * Codes whose node rows are inserted after their country row. Toggled in onCountryClick
         * and seeded in showRegionList.
         */
        public final LinkedHashSet<String> expandedCountries = new LinkedHashSet<>();

        /**
         * selectedRegion and selectedNode hold the pending choice and change on clicks.
         */
        public String selectedRegion = "";
        public String selectedNode = "";
        /**
         * Recomputed on every rebuild. savedNodeLink receives the stored node and savedNodeRegion the
         * stored node's region code, and bindCountryRow compares savedNodeRegion with row codes.
         */
        public String savedNodeLink = "";
        public String savedNodeRegion = "";

        public boolean hy2;
        public boolean latencyMode;
        public boolean routeMode;
        public LatencyUtil.LatencyResult latencyResult;
        public boolean latencyPending;

        /**
         * Reset and recounted on every rebuild. It excludes the auto row, so 0 means no real
         * regions were listed.
         */
        public int countryCount;

        public RegionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCountryCount() {
            return countryCount;
        }

        /**
         * Matches the node link when a node is chosen and the region code otherwise. With
         * selectedRegion "" and no node this returns 0, the auto row. It returns -1 when the
         * chosen node's country is collapsed.
         */
        public int findSelectedIndex() {
            for (int i = 0; i < rows.size(); i++) {
                ListRow row = rows.get(i);
                String mark = selectedNode.isEmpty() ? selectedRegion : selectedNode;
                if (row.type == TYPE_NODE ? row.nodeLink.equals(mark) : row.code.equals(mark)) {
                    return i;
                }
            }
            return -1;
        }

        public void rebuildRows() {
            rows.clear();
            // Row 0 is always the auto row, so the list never becomes empty.
            rows.add(new ListRow(TYPE_AUTO, "", null, null, 0));
            countryCount = 0;
            Context c = inflater.getContext();
            savedNodeLink = latencyMode
                    ? ProxyRouter.getFreeNode(c)
                    : ProxyRouter.getHy2Node(c);
            savedNodeRegion = latencyMode
                    ? ProxyRouter.getFreeNodeRegion(c)
                    : ProxyRouter.getSelectedRegionCode(c);

            // Country rows come in the groups' own iteration order. A code missing from REGIONS
            // drops both its country row and all its nodes.
            if (hy2) {
                if (latencyMode) {
                    Map<String, List<ProxyRouter.FreeNode>> groups =
                            ProxyRouter.groupFreeNodesByRegion(c);
                    for (Map.Entry<String, List<ProxyRouter.FreeNode>> entry : groups.entrySet()) {
                        String code = entry.getKey();
                        if (!REGIONS.containsKey(code)) continue;
                        rows.add(new ListRow(TYPE_COUNTRY, code, null, null,
                                entry.getValue().size()));
                        countryCount++;
                        if (expandedCountries.contains(code)) {
                            for (ProxyRouter.FreeNode node : entry.getValue()) {
                                rows.add(new ListRow(TYPE_NODE, code,
                                        ProxyRouter.stripFlagEmoji(node.title), node.outbound, 0));
                            }
                        }
                    }
                } else {
                    Map<String, List<ProxyRouter.ServerEntry>> groups =
                            ProxyRouter.groupServersByRegion(c);
                    for (Map.Entry<String, List<ProxyRouter.ServerEntry>> entry : groups.entrySet()) {
                        String code = entry.getKey();
                        if (!REGIONS.containsKey(code)) continue;
                        List<ProxyRouter.ServerEntry> nodes = entry.getValue();
                        rows.add(new ListRow(TYPE_COUNTRY, code, null, null, nodes.size()));
                        countryCount++;
                        if (expandedCountries.contains(code)) {
                            for (ProxyRouter.ServerEntry node : nodes) {
                                rows.add(new ListRow(TYPE_NODE, code,
                                        ProxyRouter.stripFlagEmoji(node.name), node.uri, 0));
                            }
                        }
                    }
                }
            } else if (routeMode) {
                Map<String, Integer> counts =
                        ProxyRouter.loadRouteCounts(c);
                for (Map.Entry<String, Integer> e : counts.entrySet()) {
                    if (!REGIONS.containsKey(e.getKey())) continue;
                    rows.add(new ListRow(TYPE_COUNTRY, e.getKey(), null, null, e.getValue()));
                    countryCount++;
                }
            } else {
                // Plain mode uses the stored CSV of codes, or PRESET_REGIONS when the CSV is
                // empty; nodeCount stays 0.
                List<String> regions = new ArrayList<>(CsvUtils.split(
                        RegionListPreference.this.prefs.getString("knownRegionsPreference", "")));
                if (regions.isEmpty()) {
                    regions.addAll(Arrays.<String>asList(PRESET_REGIONS));
                }
                for (String code : regions) {
                    if (!REGIONS.containsKey(code)) continue;
                    rows.add(new ListRow(TYPE_COUNTRY, code, null, null, 0));
                    countryCount++;
                }
            }
            notifyRowsChanged();
        }

        /**
         * When recycler.isComputingLayout() reports true, the notification is deferred to a posted task instead
         * of being sent right away.
         */
        public final void notifyRowsChanged() {
            if (recycler != null && recycler.isComputingLayout()) {
                recycler.post(this::notifyDataSetChanged);
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only node rows use a separate view type; the auto and country rows share one.
            return rows.get(position).type == TYPE_NODE ? VIEW_TYPE_NODE : VIEW_TYPE_COUNTRY;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_NODE) {
                return new NodeViewHolder(
                        inflater.inflate(R.layout.aw_region_node_row, parent, false));
            }
            return new CountryViewHolder(
                    inflater.inflate(R.layout.aw_region_country_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListRow row = rows.get(position);
            if (holder instanceof NodeViewHolder) {
                bindNodeRow((NodeViewHolder) holder, row);
            } else {
                bindCountryRow((CountryViewHolder) holder, row);
            }
        }

        /**
         * Binds both the auto row and country rows. The highlight, the radio state and the click
         * routing depend on the adapter's mode flags and its current choice.
         */
        public final void bindCountryRow(CountryViewHolder holder, ListRow row) {
            boolean isAuto = row.type == TYPE_AUTO;
            Log.w("AwList", "bind " + row.code + " type=" + row.type
                    + " hy2=" + hy2 + " route=" + routeMode);
            // True only while a node is chosen. In latency mode the test is the pending
            // selection's region; otherwise it is the stored region code in savedNodeRegion. A matching
            // row's name is drawn in the accent color.
            boolean isSavedNode = !selectedNode.isEmpty()
                    && (latencyMode
                    ? selectedRegion.equals(row.code)
                    : savedNodeRegion.equals(row.code));

            if (isAuto) {
                holder.nameText.setText(routeMode
                        ? R.string.aw_region_auto_route : R.string.aw_region_auto);
                holder.flagImage.setImageResource(R.drawable.flag_any);
                holder.countText.setVisibility(View.GONE);
                holder.chevron.setVisibility(View.GONE);
            } else {
                // Never null here, because rebuildRows only adds country rows whose code is in
                // REGIONS.
                RegionInfo info = REGIONS.get(row.code);
                holder.nameText.setText(info.nameRes);
                holder.flagImage.setImageResource(info.flagRes);
                if (routeMode) {
                    String st = ProxyRouter.getRouteStatus(inflater.getContext(), row.code);
                    // A status of "connected" or an empty status counts as ready. Anything else
                    // shows the not-ready label and the dimmed text color.
                    boolean ready = "connected".equals(st) || st.isEmpty();
                    holder.countText.setText(ready ? "" : inflater.getContext().getString(
                            R.string.aw_route_line_not_ready));
                    holder.countText.setVisibility(ready ? View.GONE : View.VISIBLE);
                    holder.nameText.setTextColor(holder.itemView.getResources().getColor(
                            ready ? R.color.aw_text : R.color.aw_text3));
                } else {
                    holder.countText.setText(inflater.getContext().getString(
                            R.string.aw_region_node_count, row.nodeCount));
                    // The node count and the expand chevron are shown only in hy2 mode, the only
                    // mode in which countries expand.
                    holder.countText.setVisibility(hy2 ? View.VISIBLE : View.GONE);
                }
                holder.chevron.setVisibility(hy2 ? View.VISIBLE : View.GONE);
                holder.chevron.setRotation(
                        expandedCountries.contains(row.code) ? 180 : 0);
            }

            // When a node is chosen, every radio is unchecked and the check icon on the node row
            // shows the choice instead.
            boolean checked = selectedNode.isEmpty() && row.code.equals(selectedRegion);
            holder.radioButton.setChecked(checked);
            holder.itemView.setBackgroundResource(
                    checked ? R.drawable.aw_bg_dialog_item_sel : R.drawable.aw_bg_dialog_item);
            // Route mode keeps the readiness color set above rather than the saved-node accent.
            if (!routeMode) {
                holder.nameText.setTextColor(holder.itemView.getResources().getColor(
                        isSavedNode ? R.color.aw_accent : R.color.aw_text));
            }

            View.OnClickListener clickRow = v -> onCountryClick(isAuto, row, v);
            holder.itemView.setOnClickListener(clickRow);
            holder.nameText.setOnClickListener(clickRow);
            holder.countText.setOnClickListener(clickRow);
            holder.chevron.setOnClickListener(clickRow);
            // The radio always selects the whole region, even in hy2 mode where tapping the row
            // toggles expansion instead.
            holder.radioButton.setOnClickListener(v -> onRadioClick(row, v));
        }

        public final void bindNodeRow(NodeViewHolder holder, ListRow row) {
            holder.nameText.setText(row.label);
            if (latencyMode) {
                holder.tagText.setVisibility(View.GONE);
                holder.latencyText.setVisibility(View.VISIBLE);
                // A latency of null while pending shows the pending label, and a positive value
                // shows the number. Anything else, such as 0 or null once pending is false, shows
                // the unavailable label.
                Long latency = latencyResult == null ? null : latencyResult.latencyOf(row.nodeLink);
                String latencyLabel;
                if (latency == null && latencyPending) {
                    latencyLabel = inflater.getContext().getString(
                            R.string.aw_free_latency_pending);
                } else if (latency != null && latency > 0L) {
                    latencyLabel = Long.toString(latency);
                } else {
                    latencyLabel = inflater.getContext().getString(
                            R.string.aw_free_latency_unavailable);
                }
                holder.latencyText.setText(latencyLabel);
                holder.latencyText.setTextColor(holder.itemView.getResources().getColor(
                        latency != null && latency > 0L
                                ? R.color.aw_accent : R.color.aw_text3));
            } else {
                holder.latencyText.setVisibility(View.GONE);
                holder.tagText.setVisibility(View.VISIBLE);
                if (row.nodeLink.startsWith("anytls://")) {
                    holder.tagText.setText(R.string.aw_region_node_anytls);
                    holder.tagText.setTextColor(holder.itemView.getResources().getColor(R.color.aw_accent));
                    holder.tagText.setBackgroundResource(R.drawable.aw_bg_badge);
                } else {
                    boolean strong = row.nodeLink.contains("obfs=");
                    holder.tagText.setText(strong
                            ? R.string.aw_region_node_strong : R.string.aw_region_node_default);
                    holder.tagText.setTextColor(holder.itemView.getResources().getColor(
                            strong ? R.color.aw_accent : R.color.aw_text3));
                    holder.tagText.setBackgroundResource(
                            strong ? R.drawable.aw_bg_badge : R.drawable.aw_bg_pill_off);
                }
            }
            // INVISIBLE keeps the icon's space, so row layouts line up whether or not they are
            // checked.
            holder.checkIcon.setVisibility(row.nodeLink.equals(selectedNode)
                    ? View.VISIBLE : View.INVISIBLE);

            View.OnClickListener click = v -> onNodeClick(row, v);
            holder.itemView.setOnClickListener(click);
            holder.checkIcon.setOnClickListener(click);
        }

        /**
         * Selects directly for the auto row, in route mode, and whenever hy2 is off. So expansion
         * toggles only for country rows in hy2 mode without route mode. Selecting a region clears
         * any chosen node.
         */
        public final void onCountryClick(boolean isAuto, ListRow row, View v) {
            if (isAuto || routeMode || (!hy2 && !routeMode)) {
                selectedRegion = row.code;
                selectedNode = "";
                v.post(this::notifyDataSetChanged);
                return;
            }
            // remove returns false when the code was absent, and in that case it is added, so each
            // tap flips the state.
            if (!expandedCountries.remove(row.code)) {
                expandedCountries.add(row.code);
            }
            // A rebuild, not just a rebind, is needed because expanding inserts node rows and
            // collapsing removes them.
            v.post(this::rebuildRows);
        }

        public final void onRadioClick(ListRow row, View v) {
            selectedRegion = row.code;
            selectedNode = "";
            v.post(this::notifyDataSetChanged);
        }

        /**
         * Records the node's region together with its link. findSelectedIndex and isSavedNode then
         * resolve through the node, and the region radios all clear.
         */
        public final void onNodeClick(ListRow row, View v) {
            selectedNode = row.nodeLink;
            selectedRegion = row.code;
            v.post(this::notifyDataSetChanged);
        }
    }
}
