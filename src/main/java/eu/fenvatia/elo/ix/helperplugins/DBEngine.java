/*
 * Lists the database engines a connection handle can report, plus Unknown.
 */
package eu.fenvatia.elo.ix.helperplugins;

public enum DBEngine 
{
	MSSQL, Oracle, PostgreSQL, DB2, Unknown;
}
