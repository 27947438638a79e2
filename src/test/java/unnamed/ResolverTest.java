/*
 * Checks that resolve returns the exact Reference that lookup finds, and otherwise a Reference
 * holding the name passed in, including for Resolver.empty().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ResolverTest {
    @Test
    public void resolveFallsBackToRawValueOnlyWhenLookupFindsNothing() {
        Reference known = Reference.of("target");
        // Only "alias" maps to a Reference, so "other" takes the fallback path.
        Resolver resolver = new Resolver() {
            @Override public Reference lookup(String name) {
                return "alias".equals(name) ? known : null;
            }
        };
        assertSame(known, resolver.resolve("alias"));
        assertEquals("other", resolver.resolve("other").value);
        assertEquals("raw", Resolver.empty().resolve("raw").value);
    }
}
