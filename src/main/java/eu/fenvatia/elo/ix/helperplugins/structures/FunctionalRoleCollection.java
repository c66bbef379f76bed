package eu.fenvatia.elo.ix.helperplugins.structures;

import eu.fenvatia.elo.ix.helperplugins.utils.JsonUtils;

import java.util.ArrayList;

/**
 * Collection for FunctionalRole
 *
 *
 * @see FunctionalRole
 */
public class FunctionalRoleCollection extends ArrayList<FunctionalRole> {

  /**
   * ArrayList is Serializable, so this id fixes the serialized form. Because of the ArrayList
   * base, Gson writes the collection as a JSON array.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Create new empty FunctionalRoleCollection
   */
  public FunctionalRoleCollection() {
    super();
  }

  /**
   * Get the collection as JSON string
   *
   * @return
   */
  public String toJson() {
    return JsonUtils.toJson(this, true);
  }

}
