package eu.fenvatia.elo.ix.helperplugins.structures.powershellas;

import java.util.Locale;

/**
 * URLs and API key of the PowerShell AS host instance on this machine. fromEnvironment reads them
 * from Java system properties, else from environment variables of the same name:
 * PSASHOST_URL (basic), PSASHOST_URL_NTLM, PSASHOST_URL_APIKEY and PSASHOST_APIKEY for the default
 * instance, and PSASHOST_&lt;INSTANCE&gt;_URL ... for a named one (instance name upper-cased, other
 * characters than letters and digits as "_"). A value that is not set stays null.
 */
public class PowerShellASConfig {
    private static final String PREFIX = "PSASHOST_";

    private String hostUrl;
    private String hostUrlNtlm;
    private String hostUrlApiKey;
    private String apiKey;

    /**
     * The default instance.
     */
    public static PowerShellASConfig fromEnvironment() {
        return fromEnvironment(null);
    }

    /**
     * The named instance; null or empty is the default instance.
     */
    public static PowerShellASConfig fromEnvironment(String hostInstance) {
        String prefix = PREFIX;
        if (hostInstance != null && hostInstance.trim().length() > 0) {
            prefix += hostInstance.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_") + "_";
        }
        PowerShellASConfig ret = new PowerShellASConfig();
        ret.hostUrl = read(prefix + "URL");
        ret.hostUrlNtlm = read(prefix + "URL_NTLM");
        ret.hostUrlApiKey = read(prefix + "URL_APIKEY");
        ret.apiKey = read(prefix + "APIKEY");
        return ret;
    }

    private static String read(String name) {
        String ret = System.getProperty(name);
        if (ret == null || ret.length() == 0) {
            ret = System.getenv(name);
        }
        return (ret == null || ret.length() == 0) ? null : ret;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    public String getHostUrlNtlm() {
        return hostUrlNtlm;
    }

    public void setHostUrlNtlm(String hostUrlNtlm) {
        this.hostUrlNtlm = hostUrlNtlm;
    }

    public String getHostUrlApiKey() {
        return hostUrlApiKey;
    }

    public void setHostUrlApiKey(String hostUrlApiKey) {
        this.hostUrlApiKey = hostUrlApiKey;
    }

    public String getApiKey() {
        return apiKey;
    }
}
