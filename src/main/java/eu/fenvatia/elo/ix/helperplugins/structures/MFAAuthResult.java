/*
 * Holder pairing a code string with an MFADeviceResult; it has no logic, so both are set and read
 * only through its accessors.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

public class MFAAuthResult {
    private String code;
    private MFADeviceResult deviceResult;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public MFADeviceResult getDeviceResult() {
        return deviceResult;
    }

    public void setDeviceResult(MFADeviceResult deviceResult) {
        this.deviceResult = deviceResult;
    }
}
