/*
 * A Preference whose onClick override, after the superclass call, shows a centred long toast saying the
 * app is now free and user features are no longer needed; the setOnPreferenceClickListener override only passes the listener
 * to the superclass.
 */
package world.awei.awvpn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Toast;

import androidx.preference.Preference;

public class LayMain extends Preference {

    public LayMain(Context context) {
        // The one-argument constructor passes a null attribute set on to the two-argument one.
        this(context, null);
    }

    public LayMain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick() {
        super.onClick();
        Toast toast = Toast.makeText(this.getContext(), "app已经永久免费,不再需要用户功能", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    @Override
    public void setOnPreferenceClickListener(Preference.OnPreferenceClickListener listener) {
        super.setOnPreferenceClickListener(listener);
    }
}
