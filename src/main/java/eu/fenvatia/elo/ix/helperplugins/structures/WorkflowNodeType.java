/*
 * Workflow node kinds; valueOf and Gson match constant names case-sensitively.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

public enum WorkflowNodeType {
    Person,
    Finish,
    Split,
    Cycle,
    Invalid,
    Begin,
    CallSubWorkflow,
    Collect,
    IfNode;
}
