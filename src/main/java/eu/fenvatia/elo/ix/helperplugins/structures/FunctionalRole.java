package eu.fenvatia.elo.ix.helperplugins.structures;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.TextUtils;

/**
 * <p>
 * Description of one functional role within the FunctionalRoleFile
 *
 * </p>
 *
 * @see FunctionalRoleFile
 */
public class FunctionalRole {

  /**
   * <p>
   * Create an empty FunctionalRole object
   * </p>
   */
  public FunctionalRole() {
  }

  private String name;

  private String description;

  private String userGroupRegex;

  /**
   * isGroupMatch does not read this flag.
   */
  private boolean userGroupExclude;

  /**
   * <p>
   * Get the name of the functional role
   * </p>
   *
   * @return
   */
  public String getName() {
    return name;
  }

  /**
   * <p>
   * Set the name of the functional role
   * </p>
   *
   * @param name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * <p>
   * Get the description for the functional role
   * </p>
   *
   * @return
   */
  public String getDescription() {
    return description;
  }

  /**
   * <p>
   * Set the description for the functional role
   * </p>
   *
   * @param desc
   */
  public void setDescription(String desc) {
    this.description = desc;
  }

  /**
   * <p>
   * Get the user group name filter. Has to be a valid regular expression.
   * </p>
   *
   * @return
   */
  public String getUserGroupRegex() {
    return this.userGroupRegex;
  }

  /**
   * <p>
   * Set the user group name filter. Has to be a valid regular expression.
   * </p>
   *
   * @param regex
   */
  public void setUserGroupRegex(String regex) {
    this.userGroupRegex = regex;
  }

  /**
   * <p>
   * Exclude filter enabled or not
   * </p>
   *
   * @return
   */
  public boolean isUserGroupExclude() {
    return userGroupExclude;
  }

  /**
   * <p>
   * Set exclude filter flag
   * </p>
   *
   * @param userGroupExclude
   */
  public void setUserGroupExclude(boolean userGroupExclude) {
    this.userGroupExclude = userGroupExclude;
  }

  /**
   * <p>
   * Test for group name fit
   * </p>
   *
   * @param groupName
   * @return
   */
  public boolean isGroupMatch(String groupName) {
    boolean ret = false;
    // A null or blank regex matches nothing, so such a role never fits any group.
    if (!TextUtils.isBlank(this.userGroupRegex)) {
      // Compiled on every call. An invalid expression throws PatternSyntaxException here, not when
      // it is set.
      Pattern p = Pattern.compile(this.userGroupRegex, Pattern.CASE_INSENSITIVE);
      // A null groupName throws NullPointerException.
      Matcher m = p.matcher(groupName);
      // find() accepts a hit anywhere in the name and ignores case, so "adm" matches
      // "Administrators". Use ^ and $ to require a whole-name match.
      if (m.find()) {
        ret = true;
      }
    }

    return ret;
  }

}
