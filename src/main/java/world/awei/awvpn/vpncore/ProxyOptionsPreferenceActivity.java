/*
 * The proxy options: the connection protocol. A choice goes to ProxyRouter's mode override at
 * once; the profile tab restarts the tunnel when this screen returns with a changed choice.
 */
package world.awei.awvpn.vpncore;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import unnamed.BaseActivity;
import unnamed.ProxyRouter;

import world.awei.awvpn.R;

public class ProxyOptionsPreferenceActivity extends BaseActivity {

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
            setPreferencesFromResource(R.xml.aw_proxy_options, rootKey);
            ListPreference mode = findPreference(getString(R.string.modeOverridePreference));
            // a mode forced by the backend takes no override
            mode.setEnabled(!ProxyRouter.isForcedBackend(requireContext()));
            mode.setOnPreferenceChangeListener((preference, value) -> {
                ProxyRouter.setModeOverride(requireContext(), (String) value);
                return true;
            });
        }
    }
}
