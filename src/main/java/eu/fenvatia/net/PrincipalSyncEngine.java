/*
 * Abstract base for a sync run. Subclasses implement doSync and command, may override the empty
 * init and destroy hooks, and keep a PrincipalSyncHandler that receives principals. The error,
 * warning and element counters are protected fields that subclasses update; the base only reports
 * them.
 */
package eu.fenvatia.net;

import java.io.File;

public abstract class PrincipalSyncEngine {

    protected File configFile = null;
    protected int errorsOccured = 0;
    protected int warningsOccured = 0;
    protected int syncElementsCount = 0;

    protected PrincipalSyncHandler syncHandler = null;

    /**
     * Opaque status code, 0 by default; the base never changes it except through setSyncStatus.
     */
    private int syncStatus = 0;

    public PrincipalSyncEngine() {
        super();
    }

    /**
     * The no-argument constructor leaves syncHandler null, so setSyncHandler must be called before
     * a subclass uses it.
     */
    public PrincipalSyncEngine(PrincipalSyncHandler syncHandler) {
        super();
        this.syncHandler = syncHandler;

    }

    public PrincipalSyncHandler getSyncHandler() {
        return syncHandler;
    }

    public void setSyncHandler(PrincipalSyncHandler syncHandler) {
        this.syncHandler = syncHandler;
    }

    public abstract void command(String command) throws Exception;

    public abstract void doSync() throws SyncException;

    public void init() throws Exception {
    }

    public void destroy() {
    }

    public File getConfigFile() {
        return configFile;
    }

    public void setConfigFile(File configFile) {
        this.configFile = configFile;

    }

    public int getErrorsOccured() {
        return errorsOccured;
    }

    public int getWarningsOccured() {
        return warningsOccured;
    }

    public int getSyncElementsCount() {
        return syncElementsCount;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

}
