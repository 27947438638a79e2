/*
 * Exercises WorkRequest.Builder.build through a minimal subclass. Each build gives a fresh id and
 * spec. Expedited work is refused while an initial delay or a charging constraint is set, and an
 * oversized delay is refused when it is set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import androidx.work.Constraints;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkRequestTest {
    /**
     * Object.class serves as the worker class. buildRequest wraps the builder's current id,
     * workSpec and tags in an anonymous WorkRequest.
     */
    static class Builder extends WorkRequest.Builder {
        Builder() {
            super(Object.class);
        }

        @Override public WorkRequest buildRequest() {
            return new WorkRequest(id, workSpec, tags) {};
        }

        @Override public WorkRequest.Builder getThis() {
            return this;
        }
    }

    @Test
    public void buildChecksExpeditedRulesAndLeavesBuilderReusable() {
        Builder builder = new Builder();
        builder.setInitialDelay(5, TimeUnit.SECONDS);
        WorkRequest first = builder.build();
        WorkRequest second = builder.build();
        // Two builds from one builder must differ in id and in spec object, and each request's id
        // must match its own spec's id.
        assertNotEquals(first.getStringId(), second.getStringId());
        assertNotSame(first.getWorkSpec(), second.getWorkSpec());
        assertEquals(second.getStringId(), second.getWorkSpec().id);

        // expedited is set straight on the builder's spec; with the 5-second delay still set,
        // build must throw.
        builder.workSpec.expedited = true;
        assertThrows(IllegalArgumentException.class, builder::build);
        builder.setInitialDelay(0, TimeUnit.SECONDS);
        builder.build();
        // The delay is now 0, so only the charging constraint makes this expedited build fail.
        builder.workSpec.expedited = true;
        builder.setConstraints(new Constraints.Builder().setRequiresCharging(true).build());
        assertThrows(IllegalArgumentException.class, builder::build);

        // Long.MAX_VALUE milliseconds is refused by setInitialDelay itself, before any build.
        assertThrows(IllegalArgumentException.class, () -> builder.setInitialDelay(Long.MAX_VALUE, TimeUnit.MILLISECONDS));
    }
}
