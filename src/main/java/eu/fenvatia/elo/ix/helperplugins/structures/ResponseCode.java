/*
 * Status codes on SimpleResult and SimpleListResult, written to JSON by constant name.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

public enum ResponseCode {
    OK,Error,Warning,True,False;
}
