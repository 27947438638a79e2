/*
 * More options: the language, and the user row (LayMain). A changed language is stored through
 * LocaleManager and reported to the caller with LANGUAGE_CHANGED, which recreates its screen.
 */
package world.awei.awvpn.vpncore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import unnamed.BaseActivity;
import unnamed.LocaleManager;

import world.awei.awvpn.R;

public class MoreOptionsPreferenceActivity extends BaseActivity {
    public static final String LANGUAGE_CHANGED =
            "world.awei.awvpn.vpncore.MoreOptionsPreferenceActivity.LANGUAGE_CHANGED";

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
            setPreferencesFromResource(R.xml.aw_more_options, rootKey);
            ListPreference language = findPreference(getString(R.string.languagePreference));
            LocaleManager locales = LocaleManager.getInstance(requireContext());
            language.setValue("ko".equals(locales.getLanguage()) ? "ko" : "zh");
            language.setOnPreferenceChangeListener((preference, value) -> {
                if (!value.equals(language.getValue())) {
                    locales.setLanguage(requireContext(), (String) value);
                    requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(LANGUAGE_CHANGED, true));
                }
                return true;
            });
        }
    }
}
