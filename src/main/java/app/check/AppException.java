/*
 * Unchecked exception that wraps a cause, with or without its own message. Because it is a
 * RuntimeException, it needs no throws clause.
 */
package app.check;

public class AppException extends RuntimeException{
    public AppException(Throwable throwable) {
        super(throwable);
    }

    public AppException(String s, Throwable th) {
        super(s,th);
    }
}
