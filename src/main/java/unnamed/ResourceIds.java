/*
 * Holds the app name string resource id as a constant.
 */
package unnamed;

import world.awei.awvpn.R;

public abstract class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = R.string.app_name;
    }
}
