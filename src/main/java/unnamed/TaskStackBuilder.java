/*
 * Builds an ordered list of Intents that forms a back stack, then launches the whole list in one
 * call. addFromActivity finds a target intent for an activity and inserts the intents chained
 * through NavUtils ahead of that target. startActivitiesWithOptions launches the list with the root
 * first. If the batch launch reports failure, it starts only the last intent.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

public final class TaskStackBuilder implements Iterable {
    public final ArrayList intents = new ArrayList();
    public final Context context;

    public TaskStackBuilder(Context context) {
        this.context = context;
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addIntent(Intent nextIntent) {
        this.intents.add(nextIntent);
        return this;
    }

    public TaskStackBuilder addFromActivity(Activity sourceActivity) {
        Intent targetIntent;
        if (sourceActivity instanceof ParentIntentProvider) {
            targetIntent = ((ParentIntentProvider) sourceActivity).getParentActivityIntent();
        } else {
            targetIntent = null;
        }
        // When the activity supplies no parent intent, NavUtils is tried; if that is also null,
        // nothing is added.
        if (targetIntent == null) {
            targetIntent = NavUtils.getParentActivityIntent(sourceActivity);
        }
        if (targetIntent != null) {
            ComponentName target = targetIntent.getComponent();
            // An intent without an explicit component is resolved through the package manager, and
            // the result is the start of the chain.
            if (target == null) {
                target = targetIntent.resolveActivity(this.context.getPackageManager());
            }
            addParentStack(target);
            addIntent(targetIntent);
        }
        return this;
    }

    @Override
    public Iterator iterator() {
        return this.intents.iterator();
    }

    public TaskStackBuilder addParentStack(ComponentName sourceActivityName) {
        // Every intent found is inserted at this fixed index, so each later one lands before the
        // earlier ones. For example, with list [A], found intents P then G end as [A, G, P].
        int insertAt = this.intents.size();
        try {
            // The walk continues from each found intent's component until NavUtils returns null.
            for (Intent parent = NavUtils.getParentActivityIntent(this.context, sourceActivityName); parent != null; parent = NavUtils.getParentActivityIntent(this.context, parent.getComponent())) {
                this.intents.add(insertAt, parent);
            }
            return this;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            // A lookup failure is logged and rethrown as IllegalArgumentException, and any intents
            // already inserted stay in the list.
            throw new IllegalArgumentException(e);
        }
    }

    public void startActivities() {
        startActivitiesWithOptions(null);
    }

    public void startActivitiesWithOptions(Bundle options) {
        if (!this.intents.isEmpty()) {
            Intent[] intentArray = (Intent[]) this.intents.toArray(new Intent[this.intents.size()]);
            // Only the first intent gets the extra flags, on a copy, so the stored intent stays
            // unchanged.
            intentArray[0] = new Intent(intentArray[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // If the batch start returns false, only the top intent is started, on a copy with the
            // FLAG_ACTIVITY_NEW_TASK flag added.
            if (!ContextCompat.startActivities(this.context, intentArray, options)) {
                Intent topTask = new Intent(intentArray[intentArray.length - 1]);
                topTask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(topTask);
                return;
            }
            return;
        }
        // An empty list cannot be launched, so this throws instead.
        throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
    }

    public interface ParentIntentProvider {
        Intent getParentActivityIntent();
    }
}
