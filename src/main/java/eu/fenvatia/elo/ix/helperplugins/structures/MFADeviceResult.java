package eu.fenvatia.elo.ix.helperplugins.structures;

/**
 * Device part of the MFA server's answer: the domain user the device belongs to.
 */
public class MFADeviceResult {
    private String domainUser;

    public String getDomainUser() {
        return domainUser;
    }
}
