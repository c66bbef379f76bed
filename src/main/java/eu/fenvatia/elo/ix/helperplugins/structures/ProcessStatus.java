package eu.fenvatia.elo.ix.helperplugins.structures;

/**
 * Possible status texts to put into process variables
 */
public enum ProcessStatus {
    /** object where process started was processed successfully */
    OK,
    /** object where process started had a severe error */
    Error,
    /** object where process started had non-fatal error */
    Warning
}
