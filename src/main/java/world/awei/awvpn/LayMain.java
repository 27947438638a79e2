/*
 * A Preference whose R override, after the superclass call, shows a centred long toast saying the
 * app is now free and user features are no longer needed; the u0 override only passes the listener
 * to the superclass.
 */
package world.awei.awvpn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.preference.Preference;

public class LayMain extends Preference {

    public LayMain(Context context) {
        // The one-argument constructor passes a null attribute set on to the two-argument one.
        this(context, (AttributeSet)null);
    }

    public LayMain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void R() {
        super.R();
        LayoutInflater.from(this.i());
        Toast toast = Toast.makeText(this.i(), "app已经永久免费,不再需要用户功能", 1);
        toast.setGravity(17,0,0);
        toast.show();
    }

    @Override
    public void u0(Preference.e listener) {
        super.u0(listener);
    }
}
