/*
 * The VPN options: the apps that bypass the VPN. The choice is saved in the default preferences;
 * the profile tab copies it to the VPN (OptionPrefs) when this screen returns.
 */
package world.awei.awvpn.vpncore;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseActivity;

import world.awei.awvpn.R;

public class VpnOptionsPreferenceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new Options()).commit();
        }
    }

    public static class Options extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.aw_vpn_options, rootKey);
            MultiSelectListPreference apps = findPreference(getString(R.string.vpnExcludedAppsPreference));
            // the launchable apps other than this one
            PackageManager pm = requireContext().getPackageManager();
            List<CharSequence> names = new ArrayList<>();
            List<CharSequence> packages = new ArrayList<>();
            for (ResolveInfo info : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                String pkg = info.activityInfo.packageName;
                if (!pkg.equals(requireContext().getPackageName()) && !packages.contains(pkg)) {
                    names.add(info.loadLabel(pm));
                    packages.add(pkg);
                }
            }
            apps.setEntries(names.toArray(new CharSequence[0]));
            apps.setEntryValues(packages.toArray(new CharSequence[0]));
        }
    }
}
