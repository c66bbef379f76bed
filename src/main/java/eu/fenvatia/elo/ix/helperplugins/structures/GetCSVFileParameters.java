/*
 * Holds settings for producing CSV output from an SQL query: the database resource, the query, and
 * the quote and delimiter strings. It has no JSON helpers.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

public class GetCSVFileParameters {

  /**
   * Defaults to one double-quote character, and the delimiter defaults to a semicolon. Both are
   * strings, so multi-character values are kept as given.
   */
  private String quotes = "\"";

  private String dbResName = null;

  private String delimiter = ";";

  private String sql = null;

  public GetCSVFileParameters() {
    super();
  }

  public String getQuotes() {
    return quotes;
  }

  public void setQuotes(String quotes) {
    this.quotes = quotes;
  }

  public String getDelimiter() {
    return delimiter;
  }

  public void setDelimiter(String delimiter) {
    this.delimiter = delimiter;
  }

  public String getSql() {
    return sql;
  }

  public void setSql(String sql) {
    this.sql = sql;
  }

  public String getDbResName() {
    return dbResName;
  }

  public void setDbResName(String dbResName) {
    this.dbResName = dbResName;
  }

}
