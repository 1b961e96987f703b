/*
 * Tests that checkArgument formats its message only on failure.
 */
package app.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PreconditionsTest {
    @Test
    public void checkArgumentFormatsTheMessageOnlyWhenItFails() {
        // Formatting %d with a String would throw, so passing shows nothing is formatted when the
        // check holds.
        Preconditions.checkArgument(true, "%d", "not a number");
        assertEquals("count 3 of 2",
                assertThrows(IllegalArgumentException.class,
                        () -> Preconditions.checkArgument(false, "count %s of %s", 3, 2)).getMessage());
    }
}
