/*
 * Checked sync failure, built from a message or wrapping another exception as its cause.
 */
package eu.fenvatia.net;

public class SyncException extends Exception {
    public SyncException(String msg) {
        super(msg);
    }

    public SyncException(Exception innerException) {
        super(innerException);
    }

}
