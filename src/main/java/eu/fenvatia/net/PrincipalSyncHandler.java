/*
 * Receives principals through the abstract handle call, with empty init, flush and destroy hooks
 * around it.
 */
package eu.fenvatia.net;

public abstract class PrincipalSyncHandler {

    public void destroy() {
    }

    public abstract void handle(IPrincipalObject princip);

    public void flush() throws Exception {
    }

    public void init() throws Exception {
    }


}
