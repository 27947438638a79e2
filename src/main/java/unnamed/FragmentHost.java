/*
 * Abstract host: subclasses report whether they are attached and look up views by ID. instantiate
 * builds a fragment from a class name and arguments.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class FragmentHost {
    public abstract boolean isAttached();

    public abstract View getViewById(int id);

    public Fragment instantiate(Context context, String className, Bundle bundle) {
        return Fragment.instantiate(context, className, bundle);
    }
}
