/*
 * Exception that carries a message plus a numeric code, which callers read from the public field.
 */
package app.job;

public class ProtocolException extends Exception {
    public int code;

    public ProtocolException(String msg, int code) {
        super(msg);
        this.code = code;
    }
}
