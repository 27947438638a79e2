package world.awei.awvpn;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiClient;
import unnamed.AppLock;
import unnamed.AppsFragment;
import unnamed.BaseActivity;
import unnamed.ProxyRouter;
import unnamed.ThemeSwitcher;
import unnamed.VpnHost;

import world.awei.awvpn.aw.AuthActivity;
import world.awei.awvpn.aw.AwBottomBar;
import world.awei.awvpn.aw.ConnectFragment;
import world.awei.awvpn.aw.FreeNodeLatencyWorker;
import world.awei.awvpn.aw.LockActivity;
import world.awei.awvpn.aw.ProfileFragment;
import world.awei.awvpn.vpncore.VpnController;

/*
 * Hosts the tab fragments in main_container above the bottom bar. Every tab's fragment stays
 * added; switching hides the old one and shows the new one, so each gets onHiddenChanged.
 */
public class MainActivity extends BaseActivity implements AwBottomBar.OnTabSelectedListener, VpnHost {
    public static final String STATE_TAB = "world.awei.awvpn.MainActivity.TAB";

    public final List<Fragment> tabFragments = new ArrayList<>();
    public AwBottomBar bottomBar;
    public int currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bottomBar = findViewById(R.id.main_bottom_bar);
        bottomBar.setOnTabSelectedListener(this);
        currentTab = savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_TAB, 0);
        setupTabs();
        bottomBar.selectTab(currentTab, false);
        FreeNodeLatencyWorker.schedulePeriodic(getApplication());
        FreeNodeLatencyWorker.enqueueOnceAtStartup(this);
        refreshNodes();
        askNotificationPermissionOnce();
        // After a theme switch recreates the activity, the new theme is revealed from the toggle.
        ThemeSwitcher.playRevealAnimation(this);
    }

    /**
     * Refreshes the backend config (then checks the device in), then the server and free-node lists,
     * through ProxyRouter; the tabs then redraw.
     */
    public void refreshNodes() {
        Context app = getApplicationContext();
        ProxyRouter.refreshConfigAsync(app)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(ok -> openLoginGateIfNeeded())
                .doOnSuccess(ok -> ApiClient.getInstance(app).reportCheckin().onErrorComplete().subscribe())
                .flatMap(ok -> ProxyRouter.fetchServers(app))
                .flatMap(ok -> ProxyRouter.fetchFreeNodeList(app))
                .subscribe(ok -> new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                        .get(MainActivityViewModel.class).requestRefresh());
    }

    @Override
    protected void onResume() {
        super.onResume();
        loginGateStarted = false;
        openLoginGateIfNeeded();
    }

    /* Set when this activity starts the gate, before the gate exists; cleared when this activity is back on top. */
    public boolean loginGateStarted;

    /*
     * The login gate: while ProxyRouter asks for a sign-in, AuthActivity runs as a gate on top, one at a time.
     */
    public void openLoginGateIfNeeded() {
        if (loginGateStarted || !ProxyRouter.shouldShowLogin(this) || AuthActivity.hasLoginRequiredScreen()) return;
        loginGateStarted = true;
        startActivity(new Intent(this, AuthActivity.class).putExtra("aw_login_required", true));
    }

    /* Where the platform needs POST_NOTIFICATIONS and it is not granted, explain and ask, once. */
    public void askNotificationPermissionOnce() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !getPreferences(MODE_PRIVATE).getBoolean("notification_rationale_shown", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("notification_rationale_shown", true).apply();
            startActivity(new Intent(this, NotificationPermissionActivity.class));
        }
    }

    /*
     * One addTab line per tab, in bottom bar order.
     */
    public void setupTabs() {
        addTab(R.drawable.aw_ic_tab_connect, R.string.aw_tab_connect, new ConnectFragment());
        addTab(R.drawable.aw_ic_tab_apps, R.string.aw_tab_apps, new AppsFragment());
        addTab(R.drawable.aw_ic_tab_profile, R.string.aw_tab_profile, new ProfileFragment());
    }

    public void addTab(int iconRes, int labelRes, Fragment fragment) {
        int index = tabFragments.size();
        String tag = "tab" + index;
        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager has restored the tab with its hidden state.
        Fragment tab = fm.findFragmentByTag(tag);
        if (tab == null) {
            tab = fragment;
            FragmentTransaction ft = fm.beginTransaction().add(R.id.main_container, tab, tag);
            if (index != currentTab) ft.hide(tab);
            ft.commitNow();
        }
        tabFragments.add(tab);
        bottomBar.addTab(iconRes, labelRes);
    }

    @Override
    public void onTabSelected(int index) {
        if (index == currentTab || index >= tabFragments.size()) return;
        getSupportFragmentManager().beginTransaction()
                .hide(tabFragments.get(currentTab))
                .show(tabFragments.get(index))
                .commit();
        currentTab = index;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TAB, currentTab);
    }

    // VPN: one controller per activity, bound while started.
    public static final int REQUEST_VPN_CONSENT = 4001;

    public VpnController vpnController;

    @Override
    public VpnController getVpnController() {
        if (vpnController == null) {
            vpnController = new VpnController(this, true);
        }
        return vpnController;
    }

    /** Asks for VPN consent when it is not yet given, then starts the VPN. */
    public void startVpn() {
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_CONSENT);
        } else {
            getVpnController().startVpn(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            getVpnController().startVpn(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getVpnController().register(this);
        if (AppLock.isRequired(this)) startActivity(LockActivity.createIntent(this, 0));
    }

    @Override
    protected void onStop() {
        getVpnController().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (vpnController != null) {
            vpnController.release(this);
        }
        super.onDestroy();
    }
}
