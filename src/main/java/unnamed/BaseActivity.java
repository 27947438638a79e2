/*
 * Base class of the app's secondary screens.
 */
package unnamed;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    public ActionBar getActionBarCompat() {
        return getSupportActionBar();
    }
}
