// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.jscript;

import hoststub.Host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * JDBC access by resource name. The webapp config dir's dbconnections.properties maps resource
 * names to JDBC URLs; the resource "default" (used when none is given) is the host's own database
 * unless that file names another. Queries and updates take the host's SQL: "a & n" runs as BITAND(a, n).
 */
public class DBConnection {
    /** "a & n" of the host's (MSSQL) SQL, outside '...' (the lookahead skips quoted text): H2 has BITAND(a, n) */
    private static final Pattern BIT_AND = Pattern.compile("([\\w.]+)\\s*&\\s*(\\d+)(?=(?:[^']*'[^']*')*[^']*$)");

    private final String resName;
    private String productName;

    public DBConnection() {
        this(null);
    }

    public DBConnection(String resName) {
        this.resName = resName == null || resName.isEmpty() ? "default" : resName;
    }

    /** A new connection, which the caller closes. */
    public Connection open() throws SQLException {
        return DriverManager.getConnection(Host.get().getJdbcUrl(resName));
    }

    /** The rows of a query, without a header row, with the cells as JDBC getObject returns them. */
    public Object[][] query(String sql) throws SQLException {
        try (Connection conn = open(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(hostSql(sql))) {
            int cols = rs.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[cols];
                for (int i = 0; i < cols; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows.toArray(new Object[0][]);
        }
    }

    public int update(String sql) throws SQLException {
        try (Connection conn = open(); Statement st = conn.createStatement()) {
            return st.executeUpdate(hostSql(sql));
        }
    }

    private static String hostSql(String sql) {
        return BIT_AND.matcher(sql).replaceAll("BITAND($1, $2)");
    }

    /** The text for use inside '...'. */
    public String escapeString(String text) {
        return text.replace("'", "''");
    }

    public boolean isMssql() throws SQLException {
        return product().contains("microsoft");
    }

    public boolean isOracle() throws SQLException {
        return product().contains("oracle");
    }

    public boolean isDB2() throws SQLException {
        return product().startsWith("db2");
    }

    public boolean isPgsql() throws SQLException {
        return product().contains("postgres");
    }

    private String product() throws SQLException {
        if (productName == null) {
            try (Connection conn = open()) {
                productName = conn.getMetaData().getDatabaseProductName().toLowerCase();
            }
        }
        return productName;
    }
}
