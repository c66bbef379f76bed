/*
 * Wraps a JDBC connection for SQL calls, either borrowing a ready Connection or opening one lazily
 * from an index-server DBConnection. queryConnection() opens on first use and marks the handle as
 * owner; execute, executeQuery and hasData all go through it. close() releases only a connection
 * the handle opened itself, so a borrowed connection stays open for whoever passed it in.
 */
package eu.fenvatia.elo.ix.helperplugins;

import de.elo.ix.jscript.DBConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBConnectionHandle implements AutoCloseable
{
	/**
	 * True only after queryConnection() opened the connection from dbConn; close() checks it.
	 */
	private boolean ownsConnection;
	private DBConnection dbConn; 
	private Connection connection;
	private DBEngine dbEngine;
	private String resName;
	
	
	/**
	 * Borrowed connection: ownsConnection stays false, so close() never closes it.
	 */
	public DBConnectionHandle(String resName, Connection connection, DBEngine dbEngine)
	{
		setResName(resName);
		this.connection = connection;
		this.dbEngine = dbEngine;
	}
	
	public DBConnectionHandle(String resName, DBConnection dbConn, Connection connection, DBEngine dbEngine)
	{
		setResName(resName);
		this.dbConn = dbConn;
		this.connection = connection;
		this.dbEngine = dbEngine;
	}

	public DBHelper createDBHelper()
	{
		return new DBHelper(this);
	}
	
	
	public DBEngine getDBEngine() {
		return dbEngine;
	}
	
	public DBConnection getDBConnection()
	{
		return dbConn;
	}
	
	
	/**
	 * Returns the existing connection if one is set; with neither a connection nor a dbConn it
	 * returns null.
	 */
	public Connection queryConnection() throws Exception
	{
		if ((connection == null) && (dbConn != null))
		{
			connection = dbConn.open();
			ownsConnection = true;
		}
		
		return connection;
	}
	

	@Override
	public void close() 
	{
		if (ownsConnection && (connection != null))
		{
			try
			{
				connection.close();
			}
			catch (SQLException ex) {}
			finally
			{
				connection = null;
			}
			
			// After closing, connection is null again, so a later query reopens one from dbConn.
			ownsConnection = false;
		}
	}
	

	public ResultSet executeQuery(String sql) throws Exception
	{
		Connection conn = queryConnection();
		// The statement stays open for the returned result set and closes when the caller closes it.
		PreparedStatement stmt = conn.prepareStatement(sql);
		try
		{
			stmt.closeOnCompletion();
			return stmt.executeQuery();
		}
		catch (Exception ex)
		{
			stmt.close();
			throw ex;
		}
	}

	public int execute(String sql) throws Exception
	{
		Connection conn = queryConnection();
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			return stmt.executeUpdate();
		}
	}
	
	public String getResName()
	{
		return resName;
	}
	
	public void setResName(String resName)
	{
		this.resName = resName;
	}
	
	/**
	 * True if the query yields at least one row; statement and result set are both closed before
	 * returning.
	 */
	public boolean hasData(String sql) throws SQLException, Exception
	{
		Connection conn = queryConnection();
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next();
			}
		}
	}

}
