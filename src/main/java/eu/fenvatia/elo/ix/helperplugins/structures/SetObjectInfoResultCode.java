/*
 * Flags collected in SetObjectInfoResult's EnumSet; several may be present together.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

public enum SetObjectInfoResultCode {
    NoChange,SordChanged,WorkflowChanged,ACLChanged,Error;
}
