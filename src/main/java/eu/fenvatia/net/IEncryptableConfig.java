package eu.fenvatia.net;

/**
 * Callers must handle any Exception when checking the encryption state.
 */
public interface IEncryptableConfig {

    /**
     * prüft, ob die Konfiguration verschlüsselt ist
     */
    public boolean isSecureConfig() throws Exception;

}
