package auth;

import com.google.android.gms.common.internal.Objects;

/**
 * Holds a token string; two instances are equal when their tokens are equal.
 */
public class Token {
    private String token;

    /**
     * Creates a holder for the given token.
     *
     * @param token the token value
     */
    public Token(String token) {
        this.token = token;
    }

    /**
     * Getting the token.
     *
     * @return the token stored
     */
    public String getToken() {
        return token;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so null is never equal and a subclass with the same token also compares
        // equal.
        if (!(obj instanceof Token)) {
            return false;
        }
        Token other = (Token) obj;
        // Null-safe: two holders whose tokens are both null are equal.
        return Objects.equal(token, other.token);
    }

    /**
     * A hash generated through the token.
     *
     * @return hashcode of your token
     */
    @Override
    public int hashCode() {
        // Kept in step with equals, so equal tokens give equal hashes.
        return Objects.hashCode(token);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("token", token).toString();
    }
}
