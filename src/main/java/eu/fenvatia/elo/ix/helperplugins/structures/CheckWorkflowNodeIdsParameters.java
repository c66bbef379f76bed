package eu.fenvatia.elo.ix.helperplugins.structures;

/**
 * Parameters for the workflow node check plugin
 *
 *
 */
public class CheckWorkflowNodeIdsParameters {

  /**
   * New empty parameters object
   */
  public CheckWorkflowNodeIdsParameters() {
    // Holds no fields, so every instance is equivalent and serializes as {}.
    super();
  }

}
