/*
 * Holds the settings of an SQL-driven keyword list and loads them from JSON with Gson, which maps
 * JSON members to fields of the same name. Every collection starts empty and filterOperator starts
 * as "OR", so a JSON document that omits a member keeps that default. The static loaders read a
 * whole file as UTF-8 and map either one object or a top-level array of objects.
 */
package eu.fenvatia.elo.ix.helperplugins;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

public class DynKwlSqlQuerySettings
{
  /**
   * Getters hand out these live lists and maps rather than copies, so a caller's changes are seen
   * by every later reader of the same settings object.
   */
  private ArrayList<String> tableName = new ArrayList<String>();
  private HashMap<String,String> columns = new HashMap<String,String>();
  private ArrayList<String> orderBy = new ArrayList<String>();
  private ArrayList<String> keyNames = new ArrayList<String>();
  private ArrayList<String> headers = new ArrayList<String>();
  private String dbResName;
  private ArrayList<String> groupBy = new ArrayList<String>();
  private ArrayList<Integer> columnWidths = new ArrayList<Integer>();
  private String sqlString;
  private String maskName;
  /**
   * Null means the JSON gave no value, as distinct from an explicit true or false.
   */
  private Boolean emptyFieldCheck = null;
  /**
   * Applies whenever the JSON supplies no operator of its own.
   */
  private String filterOperator = "OR";
  private HashMap<String,String> filterKeys = new HashMap<String,String>();
  private ArrayList<String> criteria = new ArrayList<String>();
  private HashMap<String,String> subSelects = new HashMap<String,String>();
  /**
   * Each entry is one row given as an array of strings.
   */
  private ArrayList<String[]> emptyResultLines = new ArrayList<String[]>();

  public ArrayList<String> getTableName()
  {
    return tableName;
  }

  public void setTableName(ArrayList<String> tableName)
  {
    this.tableName = tableName;
  }

  public HashMap<String,String> getColumns()
  {
    return columns;
  }

  public void setColumns(HashMap<String,String> columns)
  {
    this.columns = columns;
  }

  /**
   * Array mit Gruppenbezeichnungen/Key-Namen aus denen sich der ORDER-BY Track
   * baut.
   * 
   * @return the orderBy
   */
  public ArrayList<String> getOrderBy()
  {
    return orderBy;
  }

  /**
   * Array mit Gruppenbezeichnungen/Key-Namen aus denen sich der ORDER-BY Track
   * baut.
   * 
   * @param orderBy
   *          the orderBy to set
   */
  public void setOrderBy(ArrayList<String> orderBy)
  {
    this.orderBy = orderBy;
  }

  public ArrayList<String> getKeyNames()
  {
    return keyNames;
  }

  public void setKeyNames(ArrayList<String> keyNames)
  {
    this.keyNames = keyNames;
  }

  public ArrayList<String> getHeaders()
  {
    return headers;
  }

  public void setHeaders(ArrayList<String> headers)
  {
    this.headers = headers;
  }

  public String getDbResName()
  {
    return dbResName;
  }

  public void setDbResName(String dbResName)
  {
    this.dbResName = dbResName;
  }

  public ArrayList<String> getCriteria()
  {
    return criteria;
  }

  public void setCriteria(ArrayList<String> criteria)
  {
    this.criteria = criteria;
  }

  public ArrayList<String> getGroupBy()
  {
    return groupBy;
  }

  public void setGroupBy(ArrayList<String> groupBy)
  {
    this.groupBy = groupBy;
  }

  public ArrayList<Integer> getColumnWidths()
  {
    return columnWidths;
  }

  public void setColumnWidths(ArrayList<Integer> columnWidths)
  {
    this.columnWidths = columnWidths;
  }

  public String getSqlString()
  {
    return sqlString;
  }

  public void setSqlString(String sqlString)
  {
    this.sqlString = sqlString;
  }

  public String getMaskName()
  {
    return maskName;
  }

  public void setMaskName(String maskName)
  {
    this.maskName = maskName;
  }

  public Boolean getEmptyFieldCheck()
  {
    return emptyFieldCheck;
  }

  public void setEmptyFieldCheck(Boolean emptyFieldCheck)
  {
    this.emptyFieldCheck = emptyFieldCheck;
  }

  public String getFilterOperator()
  {
    return filterOperator;
  }

  public void setFilterOperator(String filterOperator)
  {
    this.filterOperator = filterOperator;
  }

  public HashMap<String,String> getFilterKeys()
  {
    return filterKeys;
  }

  public void setFilterKeys(HashMap<String,String> filterKeys)
  {
    this.filterKeys = filterKeys;
  }

  public HashMap<String,String> getSubSelects()
  {
    return subSelects;
  }

  public void setSubSelects(HashMap<String,String> subSelects)
  {
    this.subSelects = subSelects;
  }

  public ArrayList<String[]> getEmptyResultLines()
  {
    return emptyResultLines;
  }

  public void setEmptyResultLines(ArrayList<String[]> emptyResultLines)
  {
    this.emptyResultLines = emptyResultLines;
  }


  /**
   * Reads the entire file into memory and decodes it as UTF-8 before parsing; a read error
   * propagates as IOException.
   */
  public static DynKwlSqlQuerySettings fromFile(File file) throws IOException
  {
    byte[] data = Files.readAllBytes(file.toPath());
    return fromJson(new String(data, "UTF-8"));
  }

  /**
   * Like fromFile, but the file must hold a JSON array, and each element becomes one settings
   * object in array order.
   */
  public static DynKwlSqlQuerySettings[] fromFileArray(File file) throws IOException
  {
    byte[] data = Files.readAllBytes(file.toPath());
    return fromJsonArray(new String(data, "UTF-8"));
  }
  
  /**
   * A new Gson instance per call; malformed JSON ends in Gson's parse exception, and empty input
   * yields null instead of an object.
   */
  public static DynKwlSqlQuerySettings fromJson(String json)
  {
    Gson gson = new Gson();
    return gson.fromJson(json, DynKwlSqlQuerySettings.class);
  }

  /**
   * Expects a top-level array; a single JSON object is not accepted by this loader.
   */
  public static DynKwlSqlQuerySettings[] fromJsonArray(String json)
  {
    Gson gson = new Gson();
    return gson.fromJson(json, DynKwlSqlQuerySettings[].class);
  }

}
