/*
 * Wraps one computer name and round-trips it through JSON with Gson; an absent or null
 * computerName deserializes to null.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

public class CloneTicketParameters {

  private String computerName;

  public CloneTicketParameters() {
    super();
  }

  public String getComputerName() {
    return computerName;
  }

  public void setComputerName(String computerName) {
    this.computerName = computerName;
  }

  public static CloneTicketParameters fromJson(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, CloneTicketParameters.class);
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

}
