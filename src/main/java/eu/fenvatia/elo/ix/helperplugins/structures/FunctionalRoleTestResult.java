package eu.fenvatia.elo.ix.helperplugins.structures;

/**
 * <p>
 * Test for functional role matching
 * </p>
 *
 * @see FunctionalRoleFile
 * @see FunctionalRole
 */
public class FunctionalRoleTestResult {

  /**
   * <p>
   * New empty object to receive result
   * </p>
   */
  public FunctionalRoleTestResult() {
  }

  /**
   * Starts as an empty collection, so roles is never null unless setRoles(null) is called.
   */
  private FunctionalRoleCollection roles = new FunctionalRoleCollection();

  public FunctionalRoleCollection getRoles() {
    return roles;
  }

  public void setRoles(FunctionalRoleCollection roles) {
    this.roles = roles;
  }

}
