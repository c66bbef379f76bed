package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import eu.fenvatia.elo.ix.helperplugins.utils.FileUtils;
import eu.fenvatia.elo.ix.helperplugins.utils.JsonUtils;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * Definition for a complete functional role structure
 * </p>
 *
 * @see FunctionalRole
 */
public class FunctionalRoleFile {

  /**
   * <p>
   * Create an empty FunctionalRoleFile object
   * </p>
   */
  public FunctionalRoleFile() {
  }

  /**
   * Stays null when the JSON has no functionalRoles entry. Check for null before iterating.
   */
  private FunctionalRoleCollection functionalRoles;

  /**
   * <p>
   * New functional role structure from a JSON string
   * </p>
   *
   * @param json
   * @return
   */
  public static FunctionalRoleFile fromJson(String json) {
    Gson gson = JsonUtils.getGson(false, false);
    // Returns null for empty input, so fromFile on an empty file also yields null.
    return gson.fromJson(json, FunctionalRoleFile.class);
  }

  /**
   * <p>
   * New functional role structure from a JSON file on local disk
   * </p>
   *
   * @param roleFile
   * @return
   * @throws IOException
   */
  public static FunctionalRoleFile fromFile(File roleFile) throws IOException {
    // Reads the whole file into memory before parsing. Read errors surface as IOException, and
    // malformed JSON surfaces as Gson's unchecked exception.
    return fromJson(FileUtils.readFileAsString(roleFile));
  }

  /**
   * <p>
   * Write this file to local disk as JSON
   * </p>
   *
   * @param file
   * @throws IOException
   */
  public void toFile(File file) throws IOException {
    JsonUtils.toFile(this, file, true);
  }

  /**
   * <p>
   * Get the list of functional roles
   * </p>
   *
   * @return
   */
  public FunctionalRoleCollection getFunctionalRoles() {
    return functionalRoles;
  }

  /**
   * <p>
   * Set the list of functional roles
   * </p>
   *
   * @param functionalRoles
   */
  public void setFunctionalRoles(FunctionalRoleCollection functionalRoles) {
    this.functionalRoles = functionalRoles;
  }

}
