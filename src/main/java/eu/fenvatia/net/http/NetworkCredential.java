package eu.fenvatia.net.http;

/**
 * Credentials for WebClient. With a non-empty domain WebClient uses NTLM, otherwise Basic.
 */
public class NetworkCredential {

    private final String userName;
    private final String password;
    private final String domain;

    /**
     * @param domain null or empty for Basic authentication
     */
    public NetworkCredential(String userName, String password, String domain) {
        this.userName = userName;
        this.password = password;
        this.domain = domain;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }
}
