/*
 * Builds and runs SQL against the repository database and named JDBC data sources, using
 * connections obtained from the PluginActivator for the server events context. Connection handles
 * are opened lazily by queryHandle, kept in a per-instance list keyed by resource name and
 * released together by close, so one instance should live inside a try-with-resources block.
 * Search requests are turned into one SELECT per document mask by getSearchSQL, with convertTerm
 * and getStringOperator translating criteria values into conditions. The generic record helpers
 * (checkRecord, readRecords, saveRecord) reuse the cached handles and bind values through prepared
 * statements. Other lookups and executeSqlInternal open their own DBConnection per call and never
 * touch the handle list.
 */
package eu.fenvatia.elo.ix.helperplugins;

import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.plugin.PluginActivator;
import de.elo.ix.jscript.DBConnection;
import de.elo.utils.EloDate;

import eu.fenvatia.elo.ix.helperplugins.utils.IdAndGuid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns every DBConnectionHandle it opens through queryHandle or receives in the single-handle
 * constructor; close releases all of them.
 */
public class DBHelper implements AutoCloseable {    
    private IXConnection ixConn;
    private PluginActivator activator;
    /**
     * Passed to the activator whenever a connection is requested, and to getIxConnect when no
     * IXConnection was supplied.
     */
    private IXServerEventsContext ec;
    /**
     * Dialect used by convertTerm and getSearchSQL for null wrapping and row limits; the
     * handle-based methods ask their handle for its engine instead. With the single-handle
     * constructor it stays null, so getSearchSQL then adds no row limit at all.
     */
    private DBEngine dbEngine;
    
    private static HashMap<String, DBTableCacheEntry> dbTableCache = new HashMap<String, DBTableCacheEntry>();
    /**
     * At most one handle per resource name is reused by queryHandle; a handle whose name is null
     * stands for the default connection.
     */
    private ArrayList<DBConnectionHandle> connHandleList = new ArrayList<DBConnectionHandle>();
    
    private final static Logger log = LoggerFactory.getLogger(DBHelper.class);
    
    /**
     * One or more identifiers of letters, digits, '_', '$' or '#', optionally joined by dots:
     * "k.AMOUNT" and "SUM_1" match, while "a b" or "x;y" do not.
     */
    private final static Pattern FIELD_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_$#]+(\\.[A-Za-z0-9_$#]+)*");
    
    /**
     * Returns its input unchanged so it can be used inline while concatenating a name into SQL; a
     * null or non-matching name throws IllegalArgumentException before any SQL is built.
     */
    private static String checkFieldName(String fieldName) {
        if (fieldName == null || !FIELD_NAME_PATTERN.matcher(fieldName).matches()) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName);
        }
        return fieldName;
    }
    
    public DBHelper(IXServerEventsContext ec, 
            IXConnection ixConn, 
            PluginActivator activator,
            DBEngine dbEngine) {
        this.ixConn = ixConn;
        this.ec = ec;
        this.activator = activator;
        this.dbEngine = dbEngine;
        // Without an explicit IXConnection, one is taken from the activator for the same context;
        // if both are null, ixConn stays null and the mask, sord and user lookups cannot work.
        if (this.ixConn == null && this.activator != null) {
            this.ixConn = activator.getIxConnect(ec);
        }
    }
    
    /**
     * Only the given handle is available: activator, ec and ixConn stay null, so only methods that
     * find this handle through queryHandle can run on such an instance.
     */
    public DBHelper(DBConnectionHandle connHandle) {
        this.connHandleList.add(connHandle);
    }
    
    @Override
    public void close() {
        // Closes each handle, then empties the list so a later queryHandle call opens fresh
        // handles instead of returning closed ones.
        for (DBConnectionHandle handle : this.connHandleList) {
            handle.close();
        }
        this.connHandleList.clear();
    }
    
    /**
     * A null name matches only a handle stored with a null name, and a non-empty name matches by
     * exact equality. On a miss, the activator supplies the default connection for a null or empty
     * name, otherwise the named data source, and the new handle is stored for reuse and for close.
     */
    private DBConnectionHandle queryHandle(String resName) {
        DBConnectionHandle ret = null;
        for (DBConnectionHandle handle : this.connHandleList) {
            if (handle.getResName() == null && resName == null) {
                ret = handle;
                break;
            } else if (!TextUtils.isEmpty(resName)) {
                if (resName.equals(handle.getResName())) {
                    ret = handle;
                    break;
                }
            }
            
        }
        
        if (ret == null) {
            DBConnection dbConn = null;
            if (TextUtils.isEmpty(resName)) {
                dbConn = this.activator.getDBConnection(this.ec);
            } else {
                dbConn = this.activator.getDBConnectionForDataSource(this.ec, resName);
            }
            ret = new DBConnectionHandle(resName, dbConn, null, this.dbEngine);
            this.connHandleList.add(ret);
        }
        return ret;
    }
    
    /**
     * Only the SQL Server engine gets a schema; any other engine just logs and returns.
     */
    public void createSchema(String schemaName) throws Exception {
        DBConnectionHandle connHandle = queryHandle(null);
        if (connHandle.getDBEngine() == DBEngine.MSSQL) {
            String sql = null;
            // The name is embedded as a literal with single quotes doubled, so "o'x" becomes
            // 'o''x'; String.valueOf turns a null name into the text "null".
            sql = "SELECT * FROM sys.schemas WHERE name = '" + String.valueOf(schemaName).replace("'", "''") + "'";
            boolean hasSchema = connHandle.hasData(sql);
            if (!hasSchema) {
                if (log.isInfoEnabled()) {
                    log.info("Creating schema " + schemaName);
                }
                // Bracket-quotes the name with each ']' doubled, so "my]s" becomes [my]]s].
                sql = "CREATE SCHEMA [" + String.valueOf(schemaName).replace("]", "]]") + "]";                
                connHandle.execute(sql);
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("Database engine not applicable for new schema operation");
            }
        }
    }
    
    public boolean tableExists(String tableName) throws Exception {        
        DBConnectionHandle connHandle = queryHandle(null);
        boolean ret = false;
        // Filters on TABLE_NAME alone, so a table with that name in any schema visible to the
        // connection makes the result true.
        String sql = "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = '" + String.valueOf(tableName).replace("'", "''") + "'";
        if (connHandle.hasData(sql)) {
            ret = true;
        }
        return ret;
    }
    
    /**
     * Both ids are resolved through IdAndGuid with the IX connection and must not be empty. The
     * query uses the activator's default connection directly, so no handle is added to the list;
     * it returns reltstamp of the first active (relstatus 0) relation row for the pair, or null
     * when there is none.
     */
    public String getRelationTimestamp(String objectId, String parentId) throws Exception {
        IdAndGuid objId = new IdAndGuid(objectId, this.ixConn);
        IdAndGuid parId = new IdAndGuid(parentId, this.ixConn);
        if (objId.isEmpty()) {
            throw new IllegalArgumentException("objectId parameter must not be empty");
        }
        if (parId.isEmpty()) {
            throw new IllegalArgumentException("parentId parameter must not be empty");
        }
        DBConnection dbConnection = this.activator.getDBConnection(this.ec);
        String sql = "SELECT reltstamp FROM relation WHERE relstatus = 0 AND objectid = " + objId.getId() + " AND parentid = " + parId.getId();
        String ret = null;
        Object[][] data = dbConnection.query(sql);
        if (data != null && data.length > 0) {
            ret = (String)data[0][0];
        }
        return ret;
    }
    
    /**
     * Returns one map per active relation row under the parent, with keys "objectId" and
     * "timestamp"; an empty list when no row matches.
     */
    public ArrayList<Map<String, Object>> getRelationTimestamps(String parentId) throws Exception {
        IdAndGuid parId = new IdAndGuid(parentId, this.ixConn);
        if (parId.isEmpty()) {
            throw new IllegalArgumentException("parentId parameter must not be empty");
        }
        ArrayList<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        DBConnection dbConnection = this.activator.getDBConnection(this.ec);
        String sql = "SELECT objectid, reltstamp FROM relation WHERE relstatus = 0 AND parentid = " + parId.getId();
        Object[][] data = dbConnection.query(sql);
        if (data != null && data.length > 0) {
            for (Object[] row : data) {
                HashMap<String, Object> rowData = new HashMap<String, Object>();
                rowData.put("objectId", row[0]);
                rowData.put("timestamp", row[1]);
                ret.add(rowData);
            }
        } 
        return ret;
    }
    
    /**
     * A null or empty user name means the user of the current IX connection; otherwise the name is
     * checked out through the IX API to get its numeric id.
     */
    public ArrayList<String> getLastLoginComputers(String userName) throws Exception {
        DBConnection dbConnection = this.activator.getDBConnection(this.ec);
        ArrayList<String> ret = new ArrayList<String>();
        Integer userId = null;
        if (userName == null || userName.length() == 0) {
            userId = this.ixConn.getUserId();
        } else {
            try {
                UserInfo uinfo = ixConn.ix().checkoutUser(userName, CheckoutUsersC.BY_IDS_RAW, LockC.NO);
                userId = uinfo.getId();
            } catch (Exception e) {
                throw e;
            }
        }
        // Rows come in acttime order and only the first occurrence of each non-empty addtext value
        // is kept, so the list holds distinct computer names in the order they first appear.
        String sql = "SELECT addtext FROM report WHERE actionno = 509 AND userid = " + userId + " ORDER BY acttime";
        Object[][] rows = dbConnection.query(sql);
        for (int i = 0; i < rows.length; i++) {
            String computerName = (String)rows[i][0];
            if (computerName != null && computerName.length() > 0 && !ret.contains(computerName)) {
                ret.add(computerName);
            }
        }
        
        return ret;
    }
    
    /**
     * Doubles single quotes, then turns '*' wildcards into '%' with LIKE, and a leading notPrefix
     * negates the operator. With "!": "abc" gives = 'abc', "!abc" gives <> 'abc', "Mei*" gives
     * LIKE 'Mei%', "!Mei*" gives NOT LIKE 'Mei%'. A null value keeps "=" and sets no string value.
     */
    private DBOperator getStringOperator(String value, String notPrefix) {
        DBOperator ret = new DBOperator();
        ret.setOperator("=");
        if (value != null) {
            value = value.replace("'", "''");
            if (value.contains("*")){
               //OK -> DB LIKE
               value = value.replace("*", "%");
               ret.setOperator("LIKE");
               if (value.startsWith(notPrefix)) {
                   //NOT LIKE
                   ret.setOperator("NOT LIKE");
                   value = value.substring(notPrefix.length());
               }
            } else {
                if (value.startsWith(notPrefix)) {
                    ret.setOperator("<>");
                    value = value.substring(notPrefix.length());
                }
            }

           ret.setStringValue("'" + value + "'"); 
        }
        
        
        return ret;
    }
    
    /**
     * Turns the values of one criterion into a parenthesized condition on fieldName, or into an IN
     * list when every string uses plain equality. isoDate chooses between 'yyyyMMdd' literals and
     * EloDate integers for dates, and lineType 3004 switches string values to date parsing.
     */
    private String convertTerm(Object[] values, String fieldName, boolean isoDate, int lineType) throws ParseException {
        String ret = null;
        ArrayList<String> terms = new ArrayList<String>();
        boolean useInClause = false;
        boolean canUseInClause = false;
        boolean onlyStrings = true;
        ArrayList<String> stringOperators = new ArrayList<String>();
        String notOperator = "!";
        String termJoin = " AND ";
        SimpleDateFormat isoShort = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat isoLong = new SimpleDateFormat("yyyyMMddHHmmss");
        
        // For line type 3004, strings of 8 characters are parsed as yyyyMMdd and strings of 14 as
        // yyyyMMddHHmmss; other lengths become null and are dropped later. A malformed string
        // raises ParseException to the caller.
        if (lineType == 3004){
            ArrayList<Object> newObjectList = new ArrayList<Object>();
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof String) {
                    String text = (String)values[i];
                    Date dat = null;
                    if (text.length() == 8) {
                        dat = isoShort.parse(text);
                    } else if (text.length() == 14) {
                        dat = isoLong.parse(text);
                    }
                    newObjectList.add(dat);
                } else {
                    newObjectList.add(values[i]);
                }
            }
            values = newObjectList.toArray(new Object[0]);
        } else {
            // Collects the distinct operators used by the string values, so the IN form can be
            // chosen before any term is written.
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof String) {
                    //It's a string
                    onlyStrings = false;
                    String text = (String)values[i];
                    DBOperator oper = getStringOperator(text, notOperator);
                    if (!stringOperators.contains(oper.getOperator())) {
                        stringOperators.add(oper.getOperator());
                    }
                }
            }

            // The IN form needs exactly one operator, "=", and no null value. For example
            // {"A","B"} gives F IN('A', 'B'), while {"A*","B"} mixes LIKE and "=" and gives (F
            // LIKE 'A%' OR F = 'B'). With no strings at all the list is empty and IN is not used.
            if (stringOperators.size() == 1 && stringOperators.get(0).equalsIgnoreCase("=") && !Arrays.asList(values).contains(null)) {
                canUseInClause = true;
            }
        } 
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Date) {
                //It's a date
                String operator = "=";
                
                // One date is a lower bound; with several, the second is the upper bound and every
                // other one a lower bound. Two 8-character yyyyMMdd strings for $xdate therefore
                // give (o.objxdate >= n1 AND o.objxdate <= n2), with n1 and n2 from
                // EloDate.parseDate.
                if (values.length > 1 && i == 1) {
                    //The second value is the upper bound, any other value a lower bound
                    operator = "<=";
                } else {
                    operator = ">=";
                }
                
                Date dat = (Date)values[i];
                String val;
                if (isoDate) {
                    val = "'" + isoShort.format(dat) + "'";
                } else {
                    //Convert to ELO date integer
                    val = Integer.toString(EloDate.parseDate(dat));
                }

                terms.add(fieldName + " " + operator + " " + val);
            } else if (values[i] instanceof String) {
                //It's a string
                String val = (String)values[i];
                
                DBOperator oper = getStringOperator(val, notOperator);

                // In IN mode only the quoted literals are collected; the field name and "IN(" are
                // added once at the end.
                if (canUseInClause) {
                    useInClause = true;
                    terms.add(oper.getStringValue());
                } else {
                    String funcPrefix = "";
                    String funcSuffix = "";
                    // A plain <> skips rows whose field is NULL in SQL, so the field is wrapped in
                    // the engine's null-to-empty function to count such rows as different. NOT
                    // LIKE and engines outside the three branches stay unwrapped.
                    if (oper.getOperator().equalsIgnoreCase("<>")) {
                        if (dbEngine == DBEngine.MSSQL || dbEngine == DBEngine.DB2) {
                            funcPrefix = "ISNULL(";
                            funcSuffix = ",'')";
                        } else if (dbEngine == DBEngine.Oracle) {
                            funcPrefix = "NVL(";
                            funcSuffix = ",'')";
                        } else if (dbEngine == DBEngine.PostgreSQL) {
                            funcPrefix = "COALESCE(";
                            funcSuffix = ",'')";
                        }
                    }                    
                    
                    terms.add(funcPrefix + fieldName + funcSuffix + " " + oper.getOperator() + " " + oper.getStringValue());
                    // The join switches to OR once any positive term appears, so {"!a","b"} on SQL
                    // Server gives (ISNULL(F,'') <> 'a' OR F = 'b'), while only negated values
                    // such as {"!a","!b"} stay joined with AND.
                    if (!oper.getOperator().equalsIgnoreCase("<>") && !oper.getOperator().equalsIgnoreCase("NOT LIKE")) {
                        //Negated values all apply (AND), any other value is one choice (OR)
                        termJoin = " OR ";
                    }
                }
            } else if (values[i] == null && lineType != 3004) {
                // A null value matches empty fields through IS NULL, except for line type 3004,
                // where null marks a string that could not be read as a date.
                terms.add(fieldName + " IS NULL");
            }
        }

        if (useInClause) {
            ret = fieldName + " IN(" + String.join(", ", terms.toArray(new String[0])) + ")";
        } else {            
            ret = "(" + String.join(termJoin, terms.toArray(new String[0])) + ")";
        }
        return ret;
    }
    
    /**
     * Every mask named in the request is checked out with DocMaskC.mbAll, because getSearchSQL
     * reads each mask's id, data organisation and lines.
     */
    public DBStatisticsResult calcStatistics(DBSearchRequest request) throws Exception {
        DBStatisticsResult ret = new DBStatisticsResult();
        
        DocMask[] docMask = new DocMask[request.getMask().length];
        for (int i = 0; i < docMask.length; i++) {
            docMask[i] = this.ixConn.ix().checkoutDocMask(request.getMask()[i], DocMaskC.mbAll, LockC.NO);
        }
        
        this.getSearchSQL(request, docMask);
        
        return ret;
    }
    
    /**
     * Picks the named JDBC data source when jdbcName is non-empty, else the default connection.
     * Parent and owner are turned into numeric ids, the masks are checked out and the SQL is built
     * and kept in res.SQLString. The rows are then either fetched at once or left open in res for
     * the caller.
     */
    public DBResult executeSearch(DBSearchRequest request, boolean directResult) throws Exception {
        DBConnection dbConnection = null;
        DBResult res = new DBResult();
        
        if (!(request.getJdbcName()==null) && !(request.getJdbcName().length()<=0)) {
            dbConnection = this.activator.getDBConnectionForDataSource(this.ec, request.getJdbcName());
        } else {
            dbConnection = this.activator.getDBConnection(this.ec);
        }
        
        DocMask[] docMask = new DocMask[request.getMask().length];
        
        // getSearchSQL parses parentId with Integer.parseInt, so a value that is not numeric is
        // looked up as a sord: text in parentheses or beginning with FSPATH or ARCPATH goes to
        // checkoutSord, and the parent is replaced by the sord's numeric id.
        if (!TextUtils.isBlank(request.getParentId())) {
            try {
                Integer.parseInt(request.getParentId());
            } catch (Exception ex) {
                //Maybe it's guid or reguid or arcpath or fspath?
                String pid = request.getParentId();
                String checkoutId = null;
                if (pid.startsWith("(") && pid.endsWith(")")) {
                    checkoutId = pid;
                } else if (pid.startsWith("FSPATH") || pid.startsWith("ARCPATH")) {
                    checkoutId = pid;
                }
                Sord sord = ixConn.ix().checkoutSord(checkoutId, SordC.mbOnlyId, LockC.NO);
                request.setParentId(Integer.toString(sord.getId()));
            }
        }
        
        // A non-numeric owner is read as a user name, checked out through the IX API and replaced
        // by its numeric id.
        if (!TextUtils.isBlank(request.getUserOwner())) {
            try {
                Integer.parseInt(request.getUserOwner());
            } catch (Exception ex) {
                UserInfo userInfo = this.ixConn.ix().checkoutUser(request.getUserOwner(), CheckoutUsersC.BY_IDS_RAW, LockC.NO);
                request.setUserOwner(Integer.toString(userInfo.getId()));
            }
        }
        
        for (int i = 0; i < docMask.length; i++) {
            docMask[i] = this.ixConn.ix().checkoutDocMask(request.getMask()[i], DocMaskC.mbAll, LockC.NO);
        }
        
        String sql = this.getSearchSQL(request, docMask, res);
        res.SQLString = sql;
        
        // Direct mode returns Object[][] rows from DBConnection.query. Otherwise the open
        // Connection, a scroll-insensitive read-only Statement and the ResultSet stay in res, and
        // the caller must close res.
        if (directResult) {
            res.DirectResult = dbConnection.query(sql);
        } else {
            try {
                res.Connection = dbConnection.open();
                res.Statement = res.Connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                res.ResultSet = res.Statement.executeQuery(sql);
            } catch (Exception ex) {
                res.Exception = ex;
                res.close();
            }
        }
        
        return res;
    }
    
    /**
     * Probes isMssql, isOracle, isDB2 and isPgsql in that order and stops at the first true one. A
     * probe that throws is ignored and the next one is tried, and when none answers true the
     * result stays MSSQL.
     */
    public static DBEngine getDBEngine(DBConnection connection) {
        DBEngine ret = DBEngine.MSSQL;
        for (int i = 0; i <= 3; i++) {
            try {
                if (i == 0) {
                    if (connection.isMssql()) {
                        ret = DBEngine.MSSQL;
                        break;
                    }
                } else if (i == 1) {
                    if (connection.isOracle()) {
                        ret = DBEngine.Oracle;
                        break;
                    }
                } else if (i == 2) {
                    if (connection.isDB2()) {
                        ret = DBEngine.DB2;
                        break;
                    }
                } else if (i == 3) {
                    if (connection.isPgsql()) {
                        ret = DBEngine.PostgreSQL;
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return ret;
    }
    
    /**
     * Convenience overload that passes a throwaway DBResult.
     */
    public String getSearchSQL(DBSearchRequest request, DocMask[] docMaskArray) throws ParseException {
        return this.getSearchSQL(request, docMaskArray, new DBResult());
    }
    
    /**
     * Builds one SELECT per mask and joins them with UNION on CRLF lines. Each SELECT starts from
     * objekte o and is filtered by mask id, by status unless deleted objects are included, by
     * $xdate/$idate criteria and by keyword criteria. It may add a sum and group columns, a parent
     * restriction, an object id range and a row limit.
     */
    public String getSearchSQL(DBSearchRequest request, DocMask[] docMaskArray, DBResult res) throws ParseException {
        ArrayList<String> sqlArray = new ArrayList<String>();
        
        for (DocMask docMask : docMaskArray) {
            String sql = null;
            String sumFieldExpression = null;
            ArrayList<String> tableNames = new ArrayList<String>();
            ArrayList<String> sqlWhere = new ArrayList<String>();
            
            tableNames.add("objekte o");
            // A null includeDeleted counts as false, so only objects with objstatus 0 are searched
            // by default.
            if (request.getIncludeDeleted() == null || !request.getIncludeDeleted()) {
                sqlWhere.add("o.objstatus = 0"); //Ignore deleted
            }

            sqlWhere.add("o.objmask = " + docMask.getId()); //Use right docMask
            
            for (Map.Entry<String, Object[]> entry : request.getCriteria().entrySet()) {
                // Keys beginning with "$" name object columns rather than keywords; only $xdate
                // and $idate, in any letter case, are handled here, and other such keys are
                // ignored by every branch.
                if (entry.getKey().startsWith("$")) {
                    //Reserved field name like $xdate
                    
                    String key = entry.getKey().substring(1);
                    boolean isXDate = false;
                    boolean isIDate = false;
                    
                    // The assignments inside the condition short-circuit: isIDate is only
                    // evaluated when the key is not xdate, and the chosen column is o.objxdate or
                    // o.objidate. Both are compared as EloDate integers under line type 3004.
                    if ((isXDate = key.equalsIgnoreCase("xdate")) || (isIDate = key.equalsIgnoreCase("idate"))) {
                        String fieldName = "o.obj" + ((isXDate) ? "xdate" : "idate");
                        sqlWhere.add(this.convertTerm(entry.getValue(), fieldName, false, 3004));
                    }
                }
            }
            
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            if (docMask.getDataOrganisation() == 1) {
                //Keywords in a separate table per mask
                String tableName = " INNER JOIN keywording_" + docMask.getId() + " k ON o.objid = k.objid ";
                tableNames.add(tableName);

                for (Map.Entry<String, Object[]> entry : request.getCriteria().entrySet()) {
                    if (!entry.getKey().startsWith("$")) {
                        DocMaskLine dml = null;
                        for (DocMaskLine l : docMask.getLines()) {
                            if (l.getKey().equalsIgnoreCase(entry.getKey())) {
                                dml = l;
                                break;
                            }
                        }
                        String fieldName = "k." + checkFieldName(entry.getKey());
                        sqlWhere.add(this.convertTerm(entry.getValue(), fieldName, true, dml == null ? -1 : dml.getType()));
                    }
                }
                
                // The sum uses the validated field name as written, inside SUM(...).
                if (request.getSumFieldName() != null && request.getSumFieldName().length() > 0) {
                    sumFieldExpression = "SUM(" + checkFieldName(request.getSumFieldName()) + ")";
                }
            } else {
                //Keywords in objkeys
                int okeyIndex = 1;
                for (Map.Entry<String, Object[]> entry : request.getCriteria().entrySet()) {
                    if (!entry.getKey().startsWith("$")) {
                        String keyName = entry.getKey();
                        DocMaskLine dml = null;
                        for (DocMaskLine l : docMask.getLines()) {
                            if (l.getKey().equalsIgnoreCase(keyName)) {
                                dml = l;
                                break;
                            }
                        }
                        final int lineType;
                        if (dml == null) {
                            lineType = -1;
                        } else {
                            lineType = dml.getType();
                        }
                        String okeyNameField = "ok" + okeyIndex + ".okeyname";
                        String okeyDataField = "ok" + okeyIndex + ".okeydata";
                        
                        String joinKeyName = convertTerm(new Object[]{ entry.getKey() }, okeyNameField, true, -1);
                        String sqlWhereAdd = convertTerm(entry.getValue(), okeyDataField, true, lineType);

                        String joinType = "INNER JOIN";
                        
                        joinType = "LEFT OUTER JOIN";
                        
                        String tableName = " " + joinType + " objkeys ok" + okeyIndex + "  ON o.objid = ok" + okeyIndex + ".parentid AND " + joinKeyName;
                        tableNames.add(tableName);
                        sqlWhere.add(sqlWhereAdd);
                        
                        // Upper-cased key to alias, so the sum and group fields below can reuse an
                        // alias already joined for a criterion.
                        fieldMap.put(entry.getKey().toUpperCase(), "ok" + okeyIndex);
                        
                        okeyIndex++;
                    }
                }
                
                if (request.getSumFieldName() != null && request.getSumFieldName().length() > 0) {
                    // A sum field that is not already a criterion gets one more left-joined alias
                    // with its name as a quoted literal. With criterion AMOUNT on ok1 and sum
                    // field "amount", the existing alias is reused and the sum is
                    // SUM(ok1.okeydouble).
                    if (!fieldMap.containsKey(request.getSumFieldName().toUpperCase())) {
                        //Add also this key
                        String tableName = " LEFT OUTER JOIN objkeys ok" + okeyIndex + "  ON o.objid = ok" + okeyIndex
                                + ".parentid AND ok" + okeyIndex + ".okeyname = '" + request.getSumFieldName().replace("'", "''") + "'";
                        tableNames.add(tableName);
                        fieldMap.put(request.getSumFieldName().toUpperCase(), "ok" + okeyIndex);
                        okeyIndex++;
                    }
                    
                    String sumFieldTable = fieldMap.get(request.getSumFieldName().toUpperCase());
                    sumFieldExpression = "SUM(" + sumFieldTable + ".okeydouble)";
                }
            }
            
            ArrayList<String> fields = new ArrayList<String>();
            ArrayList<String> groupFields = new ArrayList<String>();
            
            // A sum field or a non-null group list turns the query into a statistics query;
            // otherwise only object ids are selected.
            if (sumFieldExpression != null || request.getGroupFieldNames() != null) {
                //Statistics
                
                if (sumFieldExpression != null) {
                    //Do we want a sum of some keyword?
                    fields.add(sumFieldExpression + " As SumValue");
                }
                
                if (request.getGroupFieldNames() != null && request.getGroupFieldNames().length > 0) {
                    //Do we want one or more groupby fields
                    for (String gfn : request.getGroupFieldNames()) {
                        // Each group name is validated first. A name joined as a keyword is
                        // grouped on its alias's okeydata and selected under the name itself; any
                        // other name is used as a raw column in both lists. In the
                        // keywording-table branch fieldMap stays empty, so all names are raw
                        // there.
                        checkFieldName(gfn);
                        if (!fieldMap.containsKey(gfn.toUpperCase())) {
                            //Exact field name
                            groupFields.add(gfn);
                            fields.add(gfn);
                        } else {
                            //Keyword
                            groupFields.add(fieldMap.get(gfn.toUpperCase()) + ".okeydata");
                            fields.add(fieldMap.get(gfn.toUpperCase()) + ".okeydata As " + gfn);
                        }
                    }
                }
            }
            
            // Without statistics columns, each row carries only the object id.
            if (fields.size() == 0) {
                fields.add("o.objid");
            }
            
            if (request.getParentId() != null && request.getParentId().length() > 0) {
                // parentId must be numeric at this point; executeSearch converts other forms, but
                // a direct caller passing text gets a NumberFormatException. mainParent true
                // compares o.objparent, and otherwise any relation row naming the parent qualifies
                // through an inner join.
                Integer iParent = Integer.parseInt(request.getParentId());
                if (request.getMainParent() != null && request.getMainParent()) {
                    //Use main parent from objekte
                    sqlWhere.add("o.objparent = " + iParent);
                } else {
                    //Use any parent from relation
                    tableNames.add(" INNER JOIN relation r ON r.objectid = o.objid AND r.parentid = " + iParent);
                }
            }
            
            // A positive maxResults limits each mask's SELECT separately: TOP on SQL Server, LIMIT
            // on PostgreSQL, FETCH FIRST on Oracle and DB2, and no limit for any other or null
            // engine.
            boolean hasMaxResults = request.getMaxResults() != null && request.getMaxResults() > 0;
            
            sql = "SELECT ";
            if (hasMaxResults && dbEngine == DBEngine.MSSQL) {
                //Use MSSQL limitter before all fields
                sql += " TOP " + request.getMaxResults() + " ";
            }
            sql += String.join(", ", fields.toArray(new String[0]));
            sql += " FROM " + String.join(" ", tableNames.toArray(new String[0]));
            // The object id range is added after FROM is built but before WHERE is joined, and it
            // must stay before the join below to take effect.
            if (request.getMinObjId() != null) {
                sqlWhere.add("o.objid >= " + request.getMinObjId());
            }
            if (request.getMaxObjId() != null) {
                sqlWhere.add("o.objid <= " + request.getMaxObjId());
            }
            if (sqlWhere.size() > 0) {
                sql += " WHERE " + String.join(" AND ", sqlWhere.toArray(new String[0]));
            }
            if (groupFields.size() > 0) {
                sql += " GROUP BY " + String.join(", ", groupFields.toArray(new String[0]));
            }
            if (hasMaxResults) {
                if (dbEngine == DBEngine.PostgreSQL) {
                   sql += " LIMIT " + request.getMaxResults(); 
                } else if (dbEngine == DBEngine.Oracle || dbEngine == DBEngine.DB2) {
                   sql += " FETCH FIRST " + request.getMaxResults() + " ROWS ONLY"; 
                }
            }
            sqlArray.add(sql);
        }
        
        // With two masks the text is "SELECT … WHERE o.objmask = 1 …", a line "UNION", then the
        // second SELECT; UNION also drops duplicate rows across masks.
        return String.join("\r\nUNION\r\n", sqlArray.toArray(new String[0]));        
    }
    
    /**
     * Runs the statement on the cached handle for the resource name, opening one first if needed,
     * and returns the handle's result count.
     */
    public int execute(String dbResName, String sql) throws SQLException, Exception {
        DBConnectionHandle connHandle = queryHandle(dbResName);
        return connHandle.execute(sql);
    }
    
    /**
     * Opens its own DBConnection for the named resource, or the default one for null or empty, and
     * closes it before returning. It runs sqlArray from sqlArrayIdx (0 when null) to the end.
     * Errors are logged and returned as "ERROR: <message>" after a rollback attempt instead of
     * being thrown.
     */
    public Object executeSqlInternal(String dbResName, boolean onlySelects, Object[] sqlArray, Integer sqlArrayIdx) {
        if (sqlArrayIdx == null) sqlArrayIdx = 0;
        
        DBConnection db = dbResName != null && dbResName.length() > 0 ? new DBConnection(dbResName) : new DBConnection();
        if (log.isInfoEnabled()) {
            log.info("Opening connection to the database " + dbResName);
        }
        
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Object ret = null;
        
        try {
            conn = db.open();
            
            if (onlySelects) {
                ArrayList<Object> resArray = new ArrayList<Object>();
                for (int i = sqlArrayIdx; i < sqlArray.length; i++) {
                    // Reset per statement so the finally block closes only this statement's
                    // objects.
                    stmt = null;
                    rs = null;
                    
                    try {
                        stmt = conn.createStatement();
                        if (log.isInfoEnabled()) {
                            log.info("Executing SQL: " + sqlArray[i]);
                        }                    
                        rs = stmt.executeQuery((String)sqlArray[i]);
                        
                        ArrayList<Object> arr = new ArrayList<Object>();
                        
                        int colCount = rs.getMetaData().getColumnCount();
                        Object[] headers = new Object[colCount];
                        Object[] types = new Object[colCount];
                        
                        for (int idx = 1; idx <= colCount; idx++) {
                            headers[idx - 1] = rs.getMetaData().getColumnName(idx);
                            types[idx - 1] = rs.getMetaData().getColumnTypeName(idx);
                        }
                        
                        arr.add(headers);
                        arr.add(types);
                        
                        while (rs.next()) {
                            Object[] row = new Object[colCount];
                            for (int idx = 1; idx <= colCount; idx++) {
                                // Every value is read with getString, so callers receive text, or
                                // null for SQL NULL, whatever the column type.
                                row[idx - 1] = rs.getString(idx);
                            }
                            arr.add(row);
                        }
                        
                        // Each query adds one array: header names, type names, then one array per
                        // row. "SELECT a, b" returning two rows gives [[a,b],[types],row1,row2].
                        resArray.add(arr.toArray());
                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                        if (stmt != null) {
                            stmt.close();
                        }
                    }
                }
                
                ret = resArray.toArray(new Object[0]);
            } else {            
                // Auto-commit is turned off so the whole batch is committed once, or rolled back
                // in the catch block when any statement fails.
                conn.setAutoCommit(false);
                stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

                for (int i = sqlArrayIdx; i < sqlArray.length; i++) {
                    if (log.isInfoEnabled()) {
                        log.info("Executing SQL: " + sqlArray[i]);
                    }
                    stmt.addBatch((String)sqlArray[i]);
                }        
                stmt.executeBatch();
                conn.commit();
                // Auto-commit is restored before the connection is closed in the finally block.
                conn.setAutoCommit(true);
                ret = "OK";
            }
                        
        } catch (Exception ex) {
            if (log.isErrorEnabled()) {
                log.error("Error executing SQL: ", ex);
            }
            
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            ret = "ERROR: " + ex.getMessage();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error closing database connection: ", e);
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * A value in parentheses is matched against maskguid and any other value against maskname,
     * both as quoted literals. The first matching row fills the DBMaskInfo, and null is returned
     * when no row matches.
     */
    private DBMaskInfo getMaskInfo(String maskNameOrGuid) throws Exception {
        DBConnection dbConnection = this.activator.getDBConnection(this.ec);
        String sql = "SELECT maskno,maskname,maskguid,dataorg FROM docmasks WHERE ";
        DBMaskInfo maskInfo = null;
        if (maskNameOrGuid.startsWith("(") && maskNameOrGuid.endsWith(")")) {
            //Guid
            sql += " maskguid = '" + maskNameOrGuid.replace("'", "''") + "'";
        } else {
            //Name
            sql += " maskname = '" + maskNameOrGuid.replace("'", "''") + "'";
        }
        
        Object[][] ret = dbConnection.query(sql);
        if (ret.length > 0) {
            Object[] mask = ret[0];
            maskInfo = new DBMaskInfo();
            maskInfo.setDataOrg((Integer)mask[3]);
            maskInfo.setMaskGuid((String)mask[2]);
            maskInfo.setMaskName((String)mask[1]);
            maskInfo.setMaskNo((Integer)mask[0]);
        }
        
        return maskInfo;
    }
    
    /**
     * Finds the engine by probing the connection, then quotes like the overload below.
     */
    private String escapeFieldName(DBConnection dbConn, String fieldName) throws Exception {
        return escapeFieldName(getDBEngine(dbConn), fieldName);
    }
    
    /**
     * SQL Server gets brackets and every other engine double quotes, so "users" becomes [users] or
     * "users".
     */
    private String escapeFieldName(DBEngine dbEngine, String fieldName) throws Exception {
        if (dbEngine == DBEngine.MSSQL) {
            return "[" + fieldName + "]";
        } else {
            return "\"" + fieldName + "\"";
        }
    }
    
    /**
     * Each key becomes "key = ?" unquoted, and Date values bind as java.sql.Date while all others
     * bind as strings. Returns true when at least one row exists, and false without querying when
     * primaryKeyVals is null.
     */
    public boolean checkRecord(String dbResName, String tableName, HashMap<String, Object> primaryKeyVals) throws Exception {
        if (log.isInfoEnabled()) {
            log.info("Checking record " + tableName);
        }
        boolean ret = false;
        DBConnectionHandle connHandle = queryHandle(dbResName);
        String sql = "SELECT * FROM " + escapeFieldName(connHandle.getDBEngine(), tableName);

        if (primaryKeyVals != null) {
            ArrayList<String> sqlWhere = new ArrayList<String>();
            ArrayList<Object> colValues = new ArrayList<Object>();
            for (Map.Entry<String, Object> entry : primaryKeyVals.entrySet()) {
                sqlWhere.add(entry.getKey() + " = ?");
                colValues.add(entry.getValue());
            }
            // An empty map adds no WHERE, so the result only tells whether the table has any row.
            if (sqlWhere.size() > 0) {
                sql += " WHERE " + String.join(" AND ", sqlWhere.toArray(new String[0]));
            }

            Connection connection = connHandle.queryConnection();
                        
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                for (int i = 0; i < colValues.size(); i++) {
                    Object val = colValues.get(i);
                    if (val instanceof Date) {
                        pstmt.setDate(i + 1, new java.sql.Date(((Date)val).getTime()));
                    } else {
                        pstmt.setString(i + 1, val == null ? null : val.toString());
                    }
                }
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        ret = true;
                        if (log.isInfoEnabled()) {
                            log.info("Record found");
                        }
                    }                    
                }

            }
        }
        
        return ret;
    }
    
    /**
     * Creates the table on the default connection when tableExists finds no table with that name,
     * using SQL Server column syntax. It then inserts or updates the settings row keyed by userId
     * through saveRecord.
     */
    public void saveUserSettings(String tableName, Integer userId, String settingsJson) throws SQLException, Exception {
        if (!this.tableExists(tableName)) {
            if (log.isInfoEnabled()) {
                log.info("Creating settings table " + tableName);
            }
            //Try to use default schema
            String sql = "CREATE TABLE " + tableName + " (userId int, settingsData nvarchar(max))";            
            this.execute(null, sql);
        }
        
        // A TreeMap orders the columns by name, so the statements list settingsData before userId.
        TreeMap<String, Object> recordData = new TreeMap<String, Object>();
        recordData.put("userId", userId);
        recordData.put("settingsData", settingsJson);
        
        ArrayList<String> pkCols = new ArrayList<String>();
        pkCols.add("userId");
        
        saveRecord(null, tableName, recordData, pkCols);
    }
    
    /**
     * Returns the first row matching every criterion, or null when none matches.
     */
    public Map<String, Object> readRecord(String dbResName, String tableName, Map<String, Object> criteria) throws Exception {        
        ArrayList<Map<String, Object>> records = readRecords(dbResName, tableName, criteria);
        if (records.size() > 0) {
            return records.get(0);
        }
        return null;
    }
    
    /**
     * Table and criterion names are quoted for the handle's engine and the values are bound with
     * setObject. Each row becomes a TreeMap from column name to the driver's object, and a null or
     * empty criteria map reads the whole table.
     */
    public ArrayList<Map<String, Object>> readRecords(String dbResName, String tableName, Map<String, Object> criteria) throws Exception {
        DBConnectionHandle connHandle = queryHandle(dbResName);
        DBEngine dbEngine = connHandle.getDBEngine();
        Connection connection = connHandle.queryConnection();
        
        ArrayList<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();        
        String sql = "SELECT * FROM " + escapeFieldName(dbEngine, tableName);
        
        ArrayList<String> whereCols = new ArrayList<String>();
        ArrayList<Object> whereVals = new ArrayList<Object>();
        
        if (criteria != null && criteria.size() > 0) {
            for (Map.Entry<String, Object> entry : criteria.entrySet()) {
                whereCols.add(escapeFieldName(dbEngine, entry.getKey()) + " = ?");
                whereVals.add(entry.getValue());
            }
        }
        
        if (whereCols.size() > 0) {
            sql += " WHERE " + String.join(" AND ", whereCols.toArray(new String[0]));
        }        
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            for (int i = 0; i < whereVals.size(); i++) {
                pstmt.setObject(i + 1, whereVals.get(i));
            }
            
            try (ResultSet rs = pstmt.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    TreeMap<String, Object> record = new TreeMap<String, Object>();
                    for (int i = 0; i < md.getColumnCount(); i++) {
                        String colName = md.getColumnName(i + 1);
                        Object obj = rs.getObject(i + 1);
                        record.put(colName, obj);
                    }
                    ret.add(record);
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Inserts or updates one row: every record entry becomes a column. When any primary key column
     * is present in the record, checkRecord decides between UPDATE and INSERT. Otherwise the row
     * is always inserted.
     */
    public int saveRecord(String dbResName, String tableName, Map<String, Object> record, ArrayList<String> primaryKeyCols) throws Exception {
        DBConnectionHandle connHandle = queryHandle(dbResName);
        DBEngine dbEngine = connHandle.getDBEngine();
        Connection connection = connHandle.queryConnection();
        
        ArrayList<String> colNames = new ArrayList<String>();
        ArrayList<Object> colValues = new ArrayList<Object>();
        ArrayList<String> colQueries = new ArrayList<String>();
        
        ArrayList<String> updateCols = new ArrayList<String>();
        
        ArrayList<String> whereCols = new ArrayList<String>();
        ArrayList<Object> whereVals = new ArrayList<Object>();
        
        HashMap<String, Object> colPKVals = new HashMap<String, Object>();
        
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            String fieldName = escapeFieldName(dbEngine, entry.getKey());
            colNames.add(fieldName);
            colValues.add(entry.getValue());
            colQueries.add("?");
            
            updateCols.add(fieldName + " = ?");
        }
        
        if (primaryKeyCols != null && primaryKeyCols.size() > 0) {
            for (String pkColName : primaryKeyCols) {
                // Key columns missing from the record are skipped; their values are used both for
                // the existence check and as the UPDATE's WHERE parameters.
                if (record.containsKey(pkColName)) {
                    colPKVals.put(pkColName, record.get(pkColName));
                    whereCols.add(escapeFieldName(dbEngine, pkColName) + " = ?");
                    whereVals.add(record.get(pkColName));
                }
            }
        }
        
        boolean useUpdate = false; //INSERT
        
        if (colPKVals.size() > 0) {
            useUpdate = this.checkRecord(dbResName, tableName, colPKVals);
        }
        
        String sql = null;
        // Example: record {settingsData: s, userId: 7} with key userId on SQL Server. If
        // checkRecord finds the row, "UPDATE [t] SET [settingsData] = ?, [userId] = ? WHERE
        // [userId] = ?" is run with parameters s, 7, 7; otherwise "INSERT INTO [t]([settingsData],
        // [userId]) VALUES (?, ?)".
        if (!useUpdate) {
            //INSERT
            sql = "INSERT INTO " +
                    escapeFieldName(dbEngine, tableName) +
                    "(" +
                    String.join(", ", colNames.toArray(new String[0])) +
                    ") VALUES (" +
                    String.join(", ", colQueries.toArray(new String[0])) +
                    ")";
        } else {
            //UPDATE                        
            sql = "UPDATE " +
                escapeFieldName(dbEngine, tableName) + " SET " +
                String.join(", ", updateCols.toArray(new String[0]));
        
            if (whereCols.size() > 0) {
                sql += " WHERE " + String.join(" AND ", whereCols.toArray(new String[0]));
            } else {
                throw new Exception("WHERE columns are empty");
            }        

        }
        
        int affected = 0;
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // Parameters are bound in placeholder order: all column values first, then the key
            // values for the WHERE clause of an UPDATE.
            ArrayList<ArrayList<Object>> allParams = new ArrayList<ArrayList<Object>>();
            allParams.add(colValues);
            if (useUpdate) {
                allParams.add(whereVals);
            }

            int parameterIndex = 1;
            for (ArrayList<Object> params : allParams) {
                for (int i = 0; i < params.size(); i++) {
                    Object val = params.get(i);
                    // Dates bind as timestamps, keeping the time of day; every other value binds
                    // as its toString text, or SQL NULL.
                    if (val instanceof Date) {
                        pstmt.setTimestamp(parameterIndex, new java.sql.Timestamp(((Date)val).getTime()));
                    } else {
                        pstmt.setString(parameterIndex, val == null ? null : val.toString());
                    }
                    parameterIndex++;
                }
            }
            // The row count reported by the driver is returned to the caller.
            affected = pstmt.executeUpdate();
            System.out.println(affected);
        }
        
        return affected;
    }
}
