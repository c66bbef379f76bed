/*
 * Carries the outcome of one SQL query: a direct two-dimensional result or the live connection,
 * statement and result set, plus any exception raised. close() releases those resources, leaving
 * the connection open when it is shared, and toSimpleList() drains the result set into one map per
 * row.
 */
package eu.fenvatia.elo.ix.helperplugins;

import eu.fenvatia.elo.ix.helperplugins.structures.SimpleListResult;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class DBResult implements AutoCloseable
{
	public UUID ID = UUID.randomUUID();
	
	public Object[][] DirectResult;
	
	public Connection Connection;
	public Statement Statement;
	public ResultSet ResultSet;
	public ArrayList<String> ColumnNames = new ArrayList<>();
	public boolean SharedConnection = false;
	public String SQLString;

	public Exception Exception;
	
	public boolean isError()
	{
		if (Exception != null)
			return true;
		else 
			return false;
	}
	
	public void close()
	{
		// Closed in this order, each failure ignored so the remaining ones still close.
		AutoCloseable[] closeables = {Statement, ResultSet, Connection};
		
		if (SharedConnection)
			closeables = new AutoCloseable[] {Statement, ResultSet};
		
		for (AutoCloseable ac: closeables)
		{
			if (ac != null)
				try
				{
					ac.close();
				}
				catch (Exception ex) {}
		}
		
		Statement = null;
		ResultSet = null;
		Connection = null;
	}

	
	public SimpleListResult toSimpleList() throws SQLException
	{
		return toSimpleList(new SimpleListResult());
	}
	
	
	public SimpleListResult toSimpleList(SimpleListResult ret) throws SQLException
	{
		ResultSetMetaData md = ResultSet.getMetaData();
		// Column names come from metadata only when none were preset, so preset names are used
		// instead and matched to columns by position.
		if (ColumnNames.size() == 0)
		{
			for (int i=1;i<=md.getColumnCount();i++)
			{
				String colName = md.getColumnName(i);
				ColumnNames.add(colName);			
			}
		}
		
		// Reads the result set forward to its end, so a second call adds no further rows.
		while(ResultSet.next())
		{
			HashMap<String, Object> row =  new HashMap<String, Object>();
			
			for (int i = 1; i <= ColumnNames.size(); i++)
			{
				try {
					Object obj = null;
					String colName = ColumnNames.get(i-1);
					obj = ResultSet.getObject(i);
					// Row keys are column names, so duplicate names, e.g. SELECT a, a, leave one
					// entry holding the last column's value.
					row.put(colName, obj);
					colName = null;
				}
				catch(Exception ex){throw new SQLException(ex.getMessage(), ex);}
			} //end of for

			ret.getResult().add(row);
		}
		
		return ret;
	}
}
