/*
 * Holds the settings for copying document files. It can only be read from JSON, since it has
 * fromJson but no toJson.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

public class CopyDocFilesParameters {

  public CopyDocFilesParameters() {
    super();
  }

  /**
   * Every field starts null and uses a boxed type, so a caller can tell an option left out of the
   * JSON from one set to zero or false.
   */
  private String docPath = null;

  private Integer maxDocId = null;

  private String targetPath = null;

  private Integer threadCount = null;

  private Boolean useWindowsRobocopy = null;

  public String getDocPath() {
    return docPath;
  }

  public void setDocPath(String docPath) {
    this.docPath = docPath;
  }

  public Integer getMaxDocId() {
    return maxDocId;
  }

  public void setMaxDocId(Integer maxDocId) {
    this.maxDocId = maxDocId;
  }

  public String getTargetPath() {
    return targetPath;
  }

  public void setTargetPath(String targetPath) {
    this.targetPath = targetPath;
  }

  public Integer getThreadCount() {
    return threadCount;
  }

  public void setThreadCount(Integer threadCount) {
    this.threadCount = threadCount;
  }

  public Boolean getUseWindowsRobocopy() {
    return useWindowsRobocopy;
  }

  public void setUseWindowsRobocopy(Boolean useWindowsRobocopy) {
    this.useWindowsRobocopy = useWindowsRobocopy;
  }

  public static CopyDocFilesParameters fromJson(String json) {
    Gson gson = new Gson();
    // Gson returns null for a null or empty JSON string, so callers get no object in that case.
    return gson.fromJson(json, CopyDocFilesParameters.class);
  }

}
