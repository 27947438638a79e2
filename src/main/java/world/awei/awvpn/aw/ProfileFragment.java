/*
 * Builds and drives the profile tab: an account card, grouped menu rows for settings, privacy and
 * service actions, and a footer with the version text. onViewCreated inflates the rows and
 * subscribes to three view-model streams, and onResume redraws account, update and lock state and,
 * when logged in, asks the server for a fresh profile. Option rows go through openOptionsScreen,
 * which snapshots preferences before launching a screen, and onActivityResult compares that
 * snapshot on return to decide whether to restart the VPN or the tunnel. App lock, concealment and
 * disguise results come back through the same onActivityResult, keyed by request code.
 */
package world.awei.awvpn.aw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppLock;
import unnamed.Concealment;
import unnamed.DeviceIds;
import unnamed.LocaleManager;
import unnamed.OptionPrefs;
import unnamed.UiUtils;
import unnamed.UpdateChecker;
import unnamed.VpnHost;

import world.awei.awvpn.LogsActivity;
import world.awei.awvpn.MainActivityViewModel;
import world.awei.awvpn.R;
import world.awei.awvpn.TunnelState;
import world.awei.awvpn.vpncore.MoreOptionsPreferenceActivity;
import world.awei.awvpn.vpncore.ProxyOptionsPreferenceActivity;
import world.awei.awvpn.vpncore.VpnController;
import world.awei.awvpn.vpncore.VpnOptionsPreferenceActivity;

/**
 * Reads its state from ApiClient, AppLock, Concealment, Disguise, UpdateChecker and LocaleManager
 * every time it redraws, and keeps none of it locally, so the redraw methods can be called at any
 * time while a context exists.
 */
public class ProfileFragment extends Fragment {

    /**
     * Request codes 201 to 206 must stay distinct, because onActivityResult routes by code alone,
     * and any other code is passed on to super.
     */
    private static final int REQUEST_OPTIONS_VPN = 201;
    private static final int REQUEST_OPTIONS_PROXY = 202;
    private static final int REQUEST_OPTIONS_MORE = 203;
    private static final int REQUEST_APPLOCK_SETUP = 204;
    private static final int REQUEST_CONCEALMENT = 205;
    private static final int REQUEST_CONCEALMENT_LOCK = 206;

    public TextView avatar;
    public ImageView avatarGuest;
    public TextView profileName;
    public TextView profileSub;
    public View profileAction;
    public ImageView profileChevron;
    public TextView applockValue;
    public TextView disguiseValue;
    public TextView concealmentValue;
    public TextView versionBadge;
    /**
     * Preference snapshot taken just before an options screen opens; it is only compared and then
     * cleared in onActivityResult, so it holds a value only while one options screen is open.
     */
    public Map<?, ?> pendingOptions;
    /**
     * Subscriptions that should live as long as the view go into viewSubscriptions; the profile
     * request goes into profileSubscriptions, which is also handled in onStop so it is tied to the
     * visible period instead.
     */
    public final CompositeDisposable viewSubscriptions = new CompositeDisposable();
    public final CompositeDisposable profileSubscriptions = new CompositeDisposable();
    public AppPreferences prefs;
    public MainActivityViewModel viewModel;
    /**
     * Captured from the badge before refreshUpdateBadge can turn it red, so the original colour
     * can be put back when no update is pending.
     */
    public ColorStateList badgeDefaultColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aw_fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Preferences and the view model are created here, not in onCreate, so both exist before
        // any row click or subscription below can reach them.
        prefs = new AppPreferences(requireContext());
        viewModel = new ViewModelProvider(requireActivity(), new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication())).get(MainActivityViewModel.class);
        avatar = view.findViewById(R.id.avatar);
        avatarGuest = view.findViewById(R.id.avatar_guest);
        profileName = view.findViewById(R.id.profile_name);
        profileSub = view.findViewById(R.id.profile_sub);
        profileAction = view.findViewById(R.id.profile_action);
        profileChevron = view.findViewById(R.id.profile_chevron);

        UiUtils.applyTouchFeedback(view.findViewById(R.id.profile_login));
        UiUtils.applyTouchFeedback(view.findViewById(R.id.profile_register));

        view.findViewById(R.id.profile_login).setOnClickListener(this::openLogin);
        view.findViewById(R.id.profile_register).setOnClickListener(this::openRegister);
        view.findViewById(R.id.profile_card).setOnClickListener(this::openProfileCard);

        // 设置分组（登录无关）
        LinearLayout settingsGroup = view.findViewById(R.id.settings_group);
        // The four settings rows are added in display order; addMenuRow puts a divider before
        // every row except the first of a group.
        addMenuRow(settingsGroup, R.drawable.aw_ic_split, 0xFF00A8B8, R.string.aw_menu_split, this::openVpnOptions);
        addMenuRow(settingsGroup, R.drawable.aw_ic_swap, 0xFF14B8A6, R.string.aw_menu_proxy, this::openProxyOptions);
        addMenuRow(settingsGroup, R.drawable.aw_ic_tune, 0xFFF5A524, R.string.aw_menu_more, this::openMoreOptions);
        View languageRow = addMenuRow(settingsGroup, R.drawable.aw_ic_globe, 0xFF06B6D4,
                R.string.aw_menu_language, this::onLanguageRowClick);
        // The language row reuses the row layout's value field to show the current language name,
        // which stays fixed until the activity is recreated.
        TextView languageValue = languageRow.findViewById(R.id.row_value);
        languageValue.setVisibility(View.VISIBLE);
        languageValue.setText(currentLanguageName());

        // 隐私分组（应用锁）
        LinearLayout privacyGroup = view.findViewById(R.id.privacy_group);
        // Each privacy row keeps its value TextView in a field so refreshLockStatus can rewrite it
        // after dialogs and lock screens return.
        View applockRow = addMenuRow(privacyGroup, R.drawable.aw_ic_lock, 0xFF8B5CF6,
                R.string.aw_menu_applock, this::onAppLockRowClick);
        applockValue = applockRow.findViewById(R.id.row_value);
        applockValue.setVisibility(View.VISIBLE);
        View disguiseRow = addMenuRow(privacyGroup, R.drawable.aw_ic_apps, 0xFFEC4899,
                R.string.aw_menu_disguise, this::onDisguiseRowClick);
        disguiseValue = disguiseRow.findViewById(R.id.row_value);
        disguiseValue.setVisibility(View.VISIBLE);
        View concealmentRow = addMenuRow(privacyGroup, R.drawable.aw_ic_lock, 0xFFF5A524,
                R.string.aw_menu_concealment, this::onConcealmentRowClick);
        concealmentValue = concealmentRow.findViewById(R.id.row_value);
        concealmentValue.setVisibility(View.VISIBLE);
        // Filled in at once so the privacy values are not blank before the first onResume.
        refreshLockStatus();

        // 服务与支持分组（登录无关）
        LinearLayout serviceGroup = view.findViewById(R.id.service_group);
        addMenuRow(serviceGroup, R.drawable.aw_ic_announce, 0xFFF97362, R.string.aw_menu_announcements, this::onAnnouncementsRowClick);
        addMenuRow(serviceGroup, R.drawable.aw_ic_chat, 0xFF3BA4F6, R.string.aw_menu_feedback, this::openFeedback);
        View updateRow = addMenuRow(serviceGroup, R.drawable.aw_ic_refresh, 0xFF22C55E,
                R.string.aw_menu_update, this::checkForUpdate);
        // The update row's value field doubles as the version badge showing either the installed
        // version or a pending update.
        versionBadge = updateRow.findViewById(R.id.row_value);
        badgeDefaultColor = versionBadge.getTextColors();
        versionBadge.setVisibility(View.VISIBLE);
        refreshUpdateBadge();
        addMenuRow(serviceGroup, R.drawable.aw_ic_info, 0xFF12B8AA, R.string.aw_menu_about, this::onAboutRowClick);
        addMenuRow(serviceGroup, R.drawable.aw_ic_tune, 0xFF06B6D4, R.string.aw_menu_logs, this::openLogs);

        ((TextView) view.findViewById(R.id.version_text))
                .setText(getString(R.string.aw_version_fmt, "1.2.94"));

        // Every emission of vpnOptionsFlow opens the VPN options screen, proxyOptionsFlow opens the
        // proxy screen, and moreOptionsFlow opens the more-options screen; the payloads are ignored.
        viewSubscriptions.add(viewModel.vpnOptionsFlow().observeOn(AndroidSchedulers.mainThread()).subscribe(
                this::onVpnOptionsRequested));
        viewSubscriptions.add(viewModel.proxyOptionsFlow().observeOn(AndroidSchedulers.mainThread()).subscribe(
                this::onProxyOptionsRequested));
        viewSubscriptions.add(viewModel.moreOptionsFlow().observeOn(AndroidSchedulers.mainThread()).subscribe(
                this::onMoreOptionsRequested));
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three redraws run on every resume because login, update checks and lock changes can
        // all happen in other activities while this one is paused.
        refreshProfile();
        refreshUpdateBadge();
        refreshLockStatus();
        ApiClient api = ApiClient.getInstance(requireContext());
        // The profile is only requested for a logged-in session; both success and failure just
        // redraw from the session.
        if (api.getSession().isLoggedIn()) {
            profileSubscriptions.add(api.fetchProfile().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onProfileLoaded, this::onProfileError));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The badge and lock TextViews are nulled so refreshUpdateBadge and refreshLockStatus skip
        // them if called after the view is gone; avatar and the other profile views are not
        // cleared here.
        versionBadge = null;
        applockValue = null;
        disguiseValue = null;
        concealmentValue = null;
        // viewSubscriptions is only handled here, while profileSubscriptions is also handled in
        // onStop.
        viewSubscriptions.clear();
        profileSubscriptions.clear();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide and show transitions do not trigger onResume, so the badge is redrawn here when the
        // tab is shown again.
        if (!hidden) {
            refreshUpdateBadge();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the profile request added in onResume, so each resume adds one request and
        // each stop handles them.
        profileSubscriptions.clear();
    }

    @Override
    public void onActivityResult(int requestId, int resultCode, Intent data) {
        // Result of setting up a lock before enabling concealment: concealment is applied only
        // when the lock screen returned RESULT_OK and app lock is now really enabled, otherwise
        // only the status is redrawn.
        if (requestId == REQUEST_CONCEALMENT_LOCK) { // 开隐匿前返出来的锁屏
            if (resultCode == android.app.Activity.RESULT_OK && AppLock.isEnabled(requireContext())) {
                applyConcealment();
            }
            refreshLockStatus();
            return;
        }
        // Setting or changing the lock needs no further action beyond redrawing the on/off value.
        if (requestId == REQUEST_APPLOCK_SETUP) { // 刚设置完应用锁
            refreshLockStatus();
            return;
        }
        // Closing app lock: concealment must be turned off first; if that fails the method returns
        // with a toast and app lock stays enabled, and only on success is app lock disabled.
        if (requestId == REQUEST_CONCEALMENT) { // 验证后关闭应用锁（先关隐匿）
            if (resultCode == android.app.Activity.RESULT_OK) {
                if (!Concealment.disable(requireContext())) {
                    UiUtils.showToast(requireContext(), getString(R.string.aw_concealment_failed));
                    return;
                }
                AppLock.disable(requireContext());
                UiUtils.showToast(requireContext(), getString(R.string.aw_applock_closed));
            }
            refreshLockStatus();
            return;
        }
        // Only the three option codes fall through to the reconnect logic below; anything else is
        // handed to the base class.
        if (requestId != REQUEST_OPTIONS_VPN && requestId != REQUEST_OPTIONS_PROXY
                && requestId != REQUEST_OPTIONS_MORE) {
            super.onActivityResult(requestId, resultCode, data);
            return;
        }
        Context context = requireContext();
        // connectMode 记下选项改变后需要按哪种模式重连
        int[] sections;
        // The VPN screen leads to a VPN restart, while proxy and more options both lead to a
        // tunnel restart; the more screen also applies MORE_EXTRA_OPTIONS, which are not part of
        // the snapshot.
        ConnectMode connectMode;
        if (requestId == REQUEST_OPTIONS_VPN) {
            sections = OptionPrefs.VPN_OPTIONS;
            OptionPrefs.apply(context, prefs, sections);
            connectMode = ConnectMode.VPN;
        } else if (requestId == REQUEST_OPTIONS_PROXY) {
            sections = OptionPrefs.PROXY_OPTIONS;
            OptionPrefs.apply(context, prefs, sections);
            connectMode = ConnectMode.TUNNEL;
        } else {
            sections = OptionPrefs.MORE_OPTIONS;
            OptionPrefs.apply(context, prefs, sections, OptionPrefs.MORE_EXTRA_OPTIONS);
            connectMode = ConnectMode.TUNNEL;
        }
        // 与打开前的快照相同则不重连
        if (pendingOptions == null
                || pendingOptions.equals(OptionPrefs.snapshot(context, prefs, sections))) {
            // No snapshot, or a snapshot equal to the current values, means nothing changed and
            // nothing is restarted.
            connectMode = ConnectMode.NONE;
        }
        // Cleared before reconnecting so a later result without a fresh openOptionsScreen sees
        // null and does not restart.
        pendingOptions = null;
        if (connectMode != ConnectMode.NONE) {
            applyVpnOptions(connectMode);
        }
        // When the more-options screen reports a language change the activity is recreated, after
        // 1000 ms if a reconnect was just started and at once otherwise.
        if (data != null && data.getBooleanExtra(
                "world.awei.awvpn.vpncore.MoreOptionsPreferenceActivity.LANGUAGE_CHANGED", false)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> recreateIfAttached(), connectMode != ConnectMode.NONE ? 1000 : 0);
        }
    }

    /**
     * Any code other than the VPN and proxy codes opens the more-options screen, so callers pass
     * one of the three option codes only.
     */
    public final void openOptionsScreen(int requestCode) {
        final Class<?> screenClass;
        final int[][] sections;
        switch (requestCode) {
            case REQUEST_OPTIONS_VPN:
                screenClass = VpnOptionsPreferenceActivity.class;
                sections = new int[][]{OptionPrefs.VPN_OPTIONS};
                break;
            case REQUEST_OPTIONS_PROXY:
                screenClass = ProxyOptionsPreferenceActivity.class;
                sections = new int[][]{OptionPrefs.PROXY_OPTIONS};
                break;
            default:
                screenClass = MoreOptionsPreferenceActivity.class;
                sections = new int[][]{OptionPrefs.MORE_OPTIONS};
                break;
        }
        // 记下打开前的选项快照，返回时用来判断是否改变
        pendingOptions = OptionPrefs.snapshot(requireContext(), prefs, mergeIntArrays(sections));
        // The snapshot is stored before launching, since onActivityResult compares against it; the
        // sections are wrapped and merged so further arrays could be added to the same snapshot.
        startActivityForResult(new Intent(requireContext(), screenClass), requestCode);
    }

    /**
     * Error handler for the state lookup in applyVpnOptions; the error is dropped and no reconnect
     * happens.
     */
    public static void ignoreError(Throwable ignored) {
        // 忽略错误
    }

    /**
     * Concatenates the arrays in order into one exactly sized array, for example {{1, 2}, {3}}
     * gives {1, 2, 3}; an empty outer array gives an empty result.
     */
    public static int[] mergeIntArrays(int[][] arrays) {
        int total = 0;
        for (int[] a : arrays) total += a.length;
        int[] out = new int[total];
        int i = 0;
        for (int[] a : arrays) for (int v : a) out[i++] = v;
        return out;
    }

    /**
     * Passed to vpn.observeState().filter in applyVpnOptions together with the state stream.
     */
    public static boolean isNotIdle(TunnelState state) {
        return !state.isIdle();
    }

    public static void onAnnouncementsLoaded(Context context, JSONArray announcements) {
        UiUtils.showAnnouncements(context, announcements);
    }

    public static void onAnnouncementsError(Context context, Throwable error) {
        UiUtils.showToast(context, ApiClient.errorMessage(context, error));
    }

    /**
     * NONE means no restart; VPN and TUNNEL choose which VpnController restart call handleConnect
     * makes.
     */
    public enum ConnectMode { NONE, VPN, TUNNEL }

    /**
     * Requires the host activity to implement VpnHost, otherwise the cast throws. The application
     * context is taken up front so the restart does not hold on to this fragment's activity.
     */
    public final void applyVpnOptions(ConnectMode mode) {
        VpnController vpn = ((VpnHost) requireActivity()).getVpnController();
        Context appContext = requireContext().getApplicationContext();
        // The state stream is combined with isNotIdle and handed to handleConnect, and the
        // subscription is kept with the view's subscriptions.
        viewSubscriptions.add(vpn.observeState().filter(ProfileFragment::isNotIdle).firstOrError().subscribe(
                status -> handleConnect(vpn, mode, appContext, status),
                ProfileFragment::ignoreError));
    }

    /**
     * Restarts only a connected tunnel: a disconnected state does nothing, an inactive session
     * triggers a plain reload, and otherwise the mode picks restartVpn or restartTunnel.
     */
    public final void handleConnect(VpnController vpn, ConnectMode mode, Context appContext,
                               TunnelState status) {
        if (!status.isConnected()) return;
        // Without an active session neither mode-specific restart is used; reload is called
        // regardless of mode.
        if (!viewModel.updateRunningState()) {
            vpn.reload();
            return;
        }
        if (mode == ConnectMode.VPN) vpn.restartVpn(appContext);
        else vpn.restartTunnel();
    }

    /**
     * Builds one tinted icon row and returns it, so callers can reach the row's value field.
     * Dividers count as children too, so every row after the first in the same group gets a
     * divider.
     */
    public final View addMenuRow(LinearLayout group, int iconRes, int tintColor, int titleRes, View.OnClickListener click) {
        Context context = requireContext();
        if (group.getChildCount() > 0) {
            // 非首行前加一条分隔线
            View divider = new View(context);
            divider.setBackgroundResource(R.color.aw_stroke);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // The divider is 1 px high and inset 62 dp from the start so it begins after the icon
            // column.
            lp.setMarginStart(UiUtils.dpToPx(context, 62.0F));
            group.addView(divider, lp);
        }
        View row = LayoutInflater.from(context).inflate(R.layout.aw_item_menu_row, group, false);
        ImageView icon = row.findViewById(R.id.row_icon);
        icon.setImageResource(iconRes);
        icon.setBackground(UiUtils.iconBackground(tintColor));
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(tintColor));
        ((TextView) row.findViewById(R.id.row_title)).setText(titleRes);
        row.setOnClickListener(click);
        group.addView(row);
        return row;
    }

    /**
     * Shows the guest layout when the session has no user, otherwise the initials avatar, display
     * name and subtitle with the login buttons hidden.
     */
    public final void refreshProfile() {
        // avatar is only assigned in onViewCreated and is not cleared in onDestroyView, so this
        // only returns early if called before the view was first created.
        if (avatar == null) return;
        ApiClient api = ApiClient.getInstance(requireContext());
        JSONObject user = api.getSession().getUser();

        if (user == null) {
            avatar.setVisibility(View.GONE);
            avatarGuest.setVisibility(View.VISIBLE);
            profileName.setText(R.string.aw_profile_guest);
            profileSub.setText(R.string.aw_me_guest_hint);
            profileAction.setVisibility(View.VISIBLE);
            profileChevron.setVisibility(View.GONE);
            return;
        }

        // Falls back to the username when the nickname is empty or missing; org.json optString
        // returns an empty string for a missing key.
        String name = user.optString("nickname");
        if (TextUtils.isEmpty(name)) name = user.optString("username");

        avatar.setText(UiUtils.avatarInitial(name));
        avatar.setVisibility(View.VISIBLE);
        avatarGuest.setVisibility(View.GONE);
        profileName.setText(name);
        String email = user.optString("email");
        // The subtitle is the email if present, else the username with an @ prefix; for example
        // nickname "", username "lee" and no email shows "lee" over "@lee".
        profileSub.setText(TextUtils.isEmpty(email) ? "@" + user.optString("username") : email);
        profileAction.setVisibility(View.GONE);
        profileChevron.setVisibility(View.VISIBLE);
    }

    /**
     * isAdded is checked before requireContext, which would throw on a detached fragment.
     */
    public final void refreshUpdateBadge() {
        if (versionBadge != null && isAdded()) {
            String pendingVersion = UpdateChecker.pendingVersion(requireContext());
            if (pendingVersion != null) {
                versionBadge.setText(getString(R.string.aw_update_badge, pendingVersion));
                versionBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.aw_red));
            } else {
                // Without a pending update the badge shows the installed version in its saved
                // original colour, undoing any earlier red text.
                versionBadge.setText("v1.2.94");
                versionBadge.setTextColor(badgeDefaultColor);
            }
        }
    }

    /**
     * Each field is null-checked separately because onDestroyView nulls them, and getContext is
     * used instead of requireContext so a detached fragment returns quietly.
     */
    public final void refreshLockStatus() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (applockValue != null) {
            applockValue.setText(AppLock.isEnabled(context) ? R.string.aw_applock_on : R.string.aw_applock_off);
        }
        if (concealmentValue != null) {
            concealmentValue.setText(Concealment.isEnabled(context) ? R.string.aw_applock_on : R.string.aw_applock_off);
        }
        if (disguiseValue != null) {
            // The disguise row shows the label of the current disguise rather than on or off;
            // concealment reuses the app-lock on/off strings.
            disguiseValue.setText(Disguise.getEnabledAlias(context).labelRes);
        }
    }

    /**
     * With app lock off this goes straight to lock setup; with it on, a two-item dialog offers
     * change and close.
     */
    public final void showAppLockDialog() {
        Context context = requireContext();
        if (AppLock.isEnabled(context)) {
            CharSequence[] items = {getString(R.string.aw_applock_change), getString(R.string.aw_applock_close)};
            new AlertDialog.Builder(context).setTitle(R.string.aw_menu_applock)
                    .setItems(items, (dialog, which) -> onAppLockOptionChosen(context, dialog, which))
                    .setNegativeButton(R.string.aw_cancel, null).show();
        } else {
            // Intent mode 1 is also used before enabling concealment, but the result arrives under
            // a different request code.
            startActivityForResult(LockActivity.createIntent(context, 1), REQUEST_APPLOCK_SETUP);
        }
    }

    /**
     * which is the item index: 0 is the first item (change), any other index is the second
     * (close).
     */
    public final void onAppLockOptionChosen(Context context, DialogInterface dialog, int which) {
        if (which == 0) {
            startActivityForResult(LockActivity.createIntent(context, 2), REQUEST_APPLOCK_SETUP);
        } else {
            // Closing goes through REQUEST_CONCEALMENT so that onActivityResult turns concealment
            // off before app lock.
            startActivityForResult(LockActivity.createIntent(context, 3), REQUEST_CONCEALMENT);
        }
    }

    /**
     * The message and positive button depend on whether concealment is on at the time the dialog
     * is built, and that same value decides the action on confirm.
     */
    public final void showConcealmentDialog() {
        boolean enabled = Concealment.isEnabled(requireContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.aw_menu_concealment)
                .setMessage(enabled ? R.string.aw_concealment_disable_message
                : R.string.aw_concealment_usage);
        builder.setPositiveButton(enabled ? R.string.aw_concealment_disable : R.string.aw_concealment_enable,
                (dialog, which) -> onConcealmentConfirmed(enabled, dialog, which))
                .setNegativeButton(R.string.aw_cancel, null).show();
    }

    /**
     * Disabling only needs Concealment.disable; enabling first requires app lock, so without it
     * the lock setup screen is launched and enabling continues in onActivityResult.
     */
    public final void onConcealmentConfirmed(boolean enabled, DialogInterface dialog, int which) {
        if (enabled) {
            if (!Concealment.disable(requireContext())) {
                UiUtils.showToast(requireContext(), getString(R.string.aw_concealment_failed));
            }
            refreshLockStatus();
        } else if (!AppLock.isEnabled(requireContext())) {
            // 开隐匿前须先设置应用锁
            startActivityForResult(LockActivity.createIntent(requireContext(), 1), REQUEST_CONCEALMENT_LOCK);
        } else {
            // App lock is already on, so concealment can be enabled straight away.
            applyConcealment();
        }
    }

    /**
     * Concealment.enable is given the activity rather than just a context; on failure a toast is
     * shown, and the status is redrawn either way.
     */
    public final void applyConcealment() {
        if (!Concealment.enable(requireActivity())) {
            UiUtils.showToast(requireContext(), getString(R.string.aw_concealment_failed));
        }
        refreshLockStatus();
    }

    /**
     * Disguise changes are refused while concealment is on, with a toast asking to turn it off
     * first.
     */
    public final void showDisguiseDialog() {
        Context context = requireContext();
        if (Concealment.isEnabled(context)) {
            UiUtils.showToast(context, getString(R.string.aw_concealment_disable_first));
            return;
        }
        Disguise.Alias[] options = Disguise.getPresetAliases();
        String currentId = Disguise.getEnabledAlias(context).name;
        // The adapter draws each entry itself so it can show an icon, label and a check mark on
        // the current disguise; currentId is fixed when the dialog opens.
        ArrayAdapter<Disguise.Alias> adapter = new ArrayAdapter<Disguise.Alias>(context,
                R.layout.aw_item_disguise, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are reused and only inflated when none is supplied.
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.aw_item_disguise, parent, false);
                }
                Disguise.Alias option = options[position];
                ((ImageView) view.findViewById(R.id.disguise_icon)).setImageResource(option.iconRes);
                ((TextView) view.findViewById(R.id.disguise_name)).setText(option.labelRes);
                // INVISIBLE rather than GONE keeps the check column width, so labels stay aligned
                // whether checked or not.
                view.findViewById(R.id.disguise_check)
                        .setVisibility(option.name.equals(currentId) ? View.VISIBLE : View.INVISIBLE);
                return view;
            }
        };
        new AlertDialog.Builder(context).setTitle(R.string.aw_disguise_title)
                .setAdapter(adapter, (dialog, which) -> onDisguiseChosen(options, context, dialog, which))
                .setNegativeButton(R.string.aw_cancel, null).show();
    }

    /**
     * which indexes the same options array the adapter shows; picking the current disguise does
     * nothing and shows no toast.
     */
    public final void onDisguiseChosen(Disguise.Alias[] options, Context context, DialogInterface dialog, int which) {
        Disguise.Alias option = options[which];
        if (!option.name.equals(Disguise.getEnabledAlias(context).name)) {
            Disguise.setActiveAlias(context, option.name);
            refreshLockStatus();
            UiUtils.showToast(context, getString(R.string.aw_disguise_changed));
        }
    }

    /**
     * codes and names are parallel arrays, so index 0 is zh and index 1 is ko in both.
     */
    public final void showLanguageDialog() {
        String[] codes = {"zh", "ko"};
        CharSequence[] names = {"\u7b80\u4f53\u4e2d\u6587", "\ud55c\uad6d\uc5b4"};
        String current = currentLanguage();
        // Only ko selects the second item; every other stored language checks the first.
        int checked = "ko".equals(current) ? 1 : 0;
        new AlertDialog.Builder(requireContext()).setTitle(R.string.aw_menu_language)
                .setSingleChoiceItems(names, checked, (dialog, which) -> onLanguageChosen(codes, current, dialog, which))
                .setNegativeButton(R.string.aw_cancel, null).show();
    }

    /**
     * The dialog is dismissed before any change, because applyLanguage recreates the activity.
     */
    public final void onLanguageChosen(String[] codes, String current, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (!codes[which].equals(current)) {
            applyLanguage(codes[which]);
        }
    }

    /**
     * The new language is stored first and the activity then recreated so all views reload with
     * it.
     */
    public final void applyLanguage(String language) {
        LocaleManager.getInstance(requireContext()).setLanguage(requireContext(), language);
        requireActivity().recreate();
    }

    /**
     * Anything other than ko, including an unset value, counts as zh.
     */
    public final String currentLanguage() {
        return !"ko".equals(LocaleManager.getInstance(requireContext()).getLanguage()) ? "zh" : "ko";
    }

    /**
     * Returns the name from the same pair of strings the language dialog lists, so the row and
     * dialog agree.
     */
    public final CharSequence currentLanguageName() {
        return "ko".equals(currentLanguage()) ? "\ud55c\uad6d\uc5b4" : "\u7b80\u4f53\u4e2d\u6587";
    }

    /**
     * Runs from a delayed Handler post, by which time the fragment may be detached, so isAdded is
     * checked before requireActivity.
     */
    public final void recreateIfAttached() {
        if (isAdded()) {
            requireActivity().recreate();
        }
    }

    /**
     * The about message is formatted with the brand name, the version string and this device's
     * identifier from DeviceIds.
     */
    public final void showAboutDialog() {
        new AlertDialog.Builder(requireContext()).setTitle(R.string.aw_brand)
                .setMessage(getString(R.string.aw_about_message, getString(R.string.aw_brand), "1.2.94",
                        DeviceIds.getDeviceId(requireContext())))
                .setPositiveButton(R.string.aw_confirm, null).show();
    }

    /**
     * Announcements are fetched fresh on every tap; success shows them and failure shows a toast
     * built from the error.
     */
    public final void loadAnnouncements() {
        Context context = requireContext();
        viewSubscriptions.add(ApiClient.getInstance(context).getAnnouncements().observeOn(AndroidSchedulers.mainThread())
                .subscribe(announcements -> onAnnouncementsLoaded(context, announcements),
                        error -> onAnnouncementsError(context, error)));
    }

    /**
     * The response is not used; refreshProfile re-reads the user from the session, so success and
     * failure both redraw from whatever the session holds.
     */
    public final void onProfileLoaded(JSONObject ignoredRes) {
        refreshProfile();
    }

    public final void onProfileError(Throwable ignoredErr) {
        refreshProfile();
    }

    private void openLogin(View v) {
        startActivity(new Intent(requireContext(), AuthActivity.class));
    }

    /**
     * Opens the same auth screen as login, with aw_register_mode set to true.
     */
    private void openRegister(View v) {
        startActivity(new Intent(requireContext(), AuthActivity.class)
                .putExtra("aw_register_mode", true));
    }

    /**
     * A logged-in user goes to the account screen and a guest to the auth screen.
     */
    private void openProfileCard(View v) {
        ApiClient api = ApiClient.getInstance(requireContext());
        Class<?> target = api.getSession().isLoggedIn() ? AccountActivity.class : AuthActivity.class;
        startActivity(new Intent(requireContext(), target));
    }

    private void openVpnOptions(View v) {
        openOptionsScreen(REQUEST_OPTIONS_VPN);
    }

    private void openProxyOptions(View v) {
        openOptionsScreen(REQUEST_OPTIONS_PROXY);
    }

    private void openMoreOptions(View v) {
        openOptionsScreen(REQUEST_OPTIONS_MORE);
    }

    public final void openLogs(View v) {
        startActivity(new Intent(requireContext(), LogsActivity.class));
    }

    private void onLanguageRowClick(View v) {
        showLanguageDialog();
    }

    private void onAppLockRowClick(View v) {
        showAppLockDialog();
    }

    private void onDisguiseRowClick(View v) {
        showDisguiseDialog();
    }

    public final void onConcealmentRowClick(View v) {
        showConcealmentDialog();
    }

    public final void onAnnouncementsRowClick(View v) {
        loadAnnouncements();
    }

    public final void openFeedback(View v) {
        startActivity(new Intent(requireContext(), FeedbackFormActivity.class));
    }

    /**
     * The update check is handed the activity; the badge is not redrawn here but on the next
     * resume or show.
     */
    public final void checkForUpdate(View v) {
        UpdateChecker.check(requireActivity());
    }

    public final void onAboutRowClick(View v) {
        showAboutDialog();
    }

    // ViewModel 发出的打开选项页请求
    public final void onVpnOptionsRequested(Object ignored) {
        // Opens the options screen like a row tap, so the snapshot and reconnect logic in
        // onActivityResult apply the same way.
        openOptionsScreen(REQUEST_OPTIONS_VPN);
    }
    public final void onProxyOptionsRequested(Object ignored) {
        openOptionsScreen(REQUEST_OPTIONS_PROXY);
    }
    public final void onMoreOptionsRequested(Object ignored) {
        openOptionsScreen(REQUEST_OPTIONS_MORE);
    }

}
