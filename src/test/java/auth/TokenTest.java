/*
 * Checks that Token equality and hashCode follow the wrapped value, a null value included, and
 * that a Token is not equal to a bare String of the same text.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TokenTest {
    @Test
    public void tokensAreEqualWhenTheirValuesAre() {
        assertEquals(new Token("a1"), new Token("a1"));
        assertEquals(new Token("a1").hashCode(), new Token("a1").hashCode());
        assertEquals(new Token(null), new Token(null));
        assertNotEquals(new Token("a1"), new Token("b2"));
        assertNotEquals(new Token(null), new Token("a1"));
        assertNotEquals(new Token("a1"), "a1");
    }
}
