// Stand-in for the index server's API (host side); not part of the plug-in.
package byps;

public class RemoteException extends java.io.IOException {
    public RemoteException(String message) { super(message); }
    public RemoteException(String message, Throwable cause) { super(message, cause); }
}
