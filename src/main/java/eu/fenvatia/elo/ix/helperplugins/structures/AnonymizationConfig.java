/*
 * Holds anonymization settings as a mutable bean with defaults, so a new instance is usable before
 * any setter runs. The setters store the given values, including the array, by reference.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

public class AnonymizationConfig {

  /**
   * Starts as an empty array, not null, so a fresh config yields zero groups.
   */
  private String[] allowedUserGroups = new String[0];

  private String anonUserTemplate = "X_{anonToken}";

  private String anonUserTable = "zanonuser";

  public AnonymizationConfig() {
    super();
  }

  public String[] getAllowedUserGroups() {
    return allowedUserGroups;
  }

  public void setAllowedUserGroups(String[] allowedUserGroups) {
    this.allowedUserGroups = allowedUserGroups;
  }

  public String getAnonUserTable() {
    return anonUserTable;
  }

  public void setAnonUserTable(String anonUserTable) {
    this.anonUserTable = anonUserTable;
  }

  public String getAnonUserTemplate() {
    return anonUserTemplate;
  }

  public void setAnonUserTemplate(String anonUserTemplate) {
    this.anonUserTemplate = anonUserTemplate;
  }

}
