/*
 * Describes one unit of background work by id, spec and tags, and creates it through a builder
 * that checks the spec. The Builder makes a random UUID and a WorkSpec keyed by it, and tags the
 * work with the worker class name. Its setters write straight into that spec. build gets the
 * request from the subclass through buildRequest and checks the expedited rules. It then gives the
 * builder a fresh id and a copied spec so the builder can be reused.
 */
package unnamed;

import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.impl.model.WorkSpec;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class WorkRequest {
    public UUID id;
    public WorkSpec workSpec;
    public Set tags;

    public WorkRequest(UUID id, WorkSpec workSpec, Set tags) {
        this.id = id;
        this.workSpec = workSpec;
        this.tags = tags;
    }

    public String getStringId() {
        return this.id.toString();
    }

    public Set getTags() {
        return this.tags;
    }

    public WorkSpec getWorkSpec() {
        return this.workSpec;
    }

    public abstract static class Builder {
        public UUID id;
        public WorkSpec workSpec;
        public Set tags;
        public boolean backoffCriteriaSet = false;
        public Class workerClass;

        public Builder(Class workerClass) {
            this.workerClass = workerClass;
            this.id = UUID.randomUUID();
            this.workSpec = new WorkSpec(this.id.toString(), workerClass.getName());
            this.tags = new HashSet();
            this.addTag(workerClass.getName());
        }

        public final WorkRequest build() {
            WorkRequest request = this.buildRequest();
            Constraints constraints = this.workSpec.constraints;
            boolean hasUnsupportedConstraints;
            // && binds tighter than ||, so battery-not-low and charging count on every API level,
            // while content-URI triggers need API 24 and device idle needs API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && constraints.hasContentUriTriggers() || constraints.requiresBatteryNotLow()
                    || constraints.requiresCharging() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && constraints.requiresDeviceIdle()) {
                hasUnsupportedConstraints = true;
            } else {
                hasUnsupportedConstraints = false;
            }

            if (this.workSpec.expedited) {
                if (hasUnsupportedConstraints) {
                    throw new IllegalArgumentException("Expedited jobs only support network and storage constraints");
                }

                // The delay is in milliseconds, as setInitialDelay stores it; any positive value
                // is rejected for expedited work.
                if (this.workSpec.initialDelay > 0L) {
                    throw new IllegalArgumentException("Expedited jobs cannot be delayed");
                }
            }

            // Give the next request built from this builder a fresh id and its own spec copy
            this.id = UUID.randomUUID();
            // The copy is made after buildRequest has run, so later setters on this builder write
            // only to the copy.
            this.workSpec = new WorkSpec(this.workSpec);
            this.workSpec.id = this.id.toString();
            return request;
        }

        public final Builder addTag(String tag) {
            this.tags.add(tag);
            // Setters return getThis() so that a subclass can return its own builder instance for
            // chaining.
            return this.getThis();
        }

        public abstract WorkRequest buildRequest();

        public abstract Builder getThis();

        public final Builder setConstraints(Constraints constraints) {
            this.workSpec.constraints = constraints;
            return this.getThis();
        }

        public Builder setInitialDelay(long duration, TimeUnit timeUnit) {
            this.workSpec.initialDelay = timeUnit.toMillis(duration);
            // Rejects delays that would overflow when added to the current time, for example a
            // duration of Long.MAX_VALUE milliseconds.
            if (Long.MAX_VALUE - System.currentTimeMillis() <= this.workSpec.initialDelay) {
                throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
            } else {
                return this.getThis();
            }
        }

        public final Builder setInputData(Data input) {
            this.workSpec.input = input;
            return this.getThis();
        }
    }
}
