/*
 * Carries a user name and an anonymization token to the anonymization code; both start null and
 * stay so until their setters run, with no validation or JSON helpers here.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

/**
 * Parameters for user anonymization
 *
 *
 */
public class AnonymizeUserParameters {

  /**
   * Create empty parameter object
   */
  public AnonymizeUserParameters() {
    super();
  }

  private String userName;

  private String anonymizationToken;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getAnonymizationToken() {
    return anonymizationToken;
  }

  public void setAnonymizationToken(String anonymizationToken) {
    this.anonymizationToken = anonymizationToken;
  }

}
