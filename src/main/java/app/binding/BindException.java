/*
 * Checked exception thrown by ComponentBinder.bindComponent, carrying a message and an optional
 * cause.
 */
package app.binding;

public class BindException extends Exception {
    public BindException(String message) {
        super(message);
    }

    public BindException(String message, Exception cause) {
        super(message, cause);
    }
}
