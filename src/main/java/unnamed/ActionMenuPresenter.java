/*
 * The part of appcompat's package-private ActionMenuPresenter that AnimatedActionBarView calls.
 */
package unnamed;

import android.content.res.Configuration;

public interface ActionMenuPresenter {
    void onConfigurationChanged(Configuration newConfig);
}
