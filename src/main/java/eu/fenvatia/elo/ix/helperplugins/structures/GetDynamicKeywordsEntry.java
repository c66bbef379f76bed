package eu.fenvatia.elo.ix.helperplugins.structures;

/**
 * Has no fields, so every instance serializes as {}.
 */
public class GetDynamicKeywordsEntry {

  /**
   * Create an empty entry
   */
  public GetDynamicKeywordsEntry() {
    super();
  }

}
