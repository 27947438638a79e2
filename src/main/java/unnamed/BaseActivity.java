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

    // Each started screen is a client of ConcealmentProvider, so an unlock holds while any is open.
    @Override
    protected void onStart() {
        super.onStart();
        Concealment.start(this, toString());
    }

    @Override
    protected void onStop() {
        Concealment.stop(this, toString());
        super.onStop();
    }

    public ActionBar getActionBarCompat() {
        return getSupportActionBar();
    }
}
