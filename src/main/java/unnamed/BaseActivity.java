/*
 * Base class of the app's secondary screens.
 */
package unnamed;

import android.content.Context;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.getInstance(base).wrap(base));
    }

    public ActionBar getActionBarCompat() {
        return getSupportActionBar();
    }
}
