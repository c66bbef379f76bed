/*
 * Rewrites an internal find query so that a key compared against the marker value N'###' also
 * matches objects that have no such key row. The rewrite happens only when the WHERE clause
 * contains the marker and every FROM entry starts with objkeys or objekte. Each aliased key table
 * is turned into an explicit join, and the matching WHERE condition becomes an is-null test. The
 * method returns true only when the query was changed.
 */
package eu.fenvatia.elo.ix.helperplugins;

import de.elo.ix.client.FindInfoAsInternalSQL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refactors the given findSql in order to get empty results from ELO entities
 * that are not filled in with a key value. 
 *
 */
public class EmptyStringSqlRefactor {
	private static Logger log = LoggerFactory.getLogger(EmptyStringSqlRefactor.class);
	
	public static boolean processSql(FindInfoAsInternalSQL findSql) {
		String where = findSql.getWhereClause();
		String emptyStringValue = "###";
		
		// A null or empty WHERE clause, a missing marker or an unknown table all fall through to
		// false and leave findSql untouched.
		if (where != null && where.length() > 0) {
			if (where.contains("N'" + emptyStringValue + "'")) {
				log.info("FindSql-Where: " + findSql.getWhereClause());
				log.info("FindSql-From: " + findSql.getFromTables());
				
				String[] tables = findSql.getFromTables().split(",");
				boolean knownTables = true;
				for (int a = 0; a < tables.length; a++) {
					if (!tables[a].startsWith("objkeys") && !tables[a].startsWith("objekte")) {
						//Unknown table. Do not alter the where clause!
						knownTables = false;
						if (log.isInfoEnabled()) log.info("Unknown table " + tables[a] + ". Not altering SQL query");
					}
				}
				
				if (knownTables) {
					for (int a = 0; a < tables.length; a++) {
						String tableName = tables[a];
						String joinType = "inner join";
						String alias = tableName;
						// Only entries of the form "table alias" are rewritten; a bare "objekte"
						// stays as it is and heads the joined list.
						if (alias.contains(" ")) {
							alias = alias.split(" ")[1];

							// Matched literally, including both spaces before "like".
							String emptyStringPart = alias + ".okeydata  like N'" + emptyStringValue + "'";
							String emptyStringReplace = alias + ".okeydata is null";

							String andJoinCrit = "";
							
							where = where.replace(alias + ".parentid=objid and", "");
							
							if(where.contains(emptyStringPart)) {
								where = where.replace(emptyStringPart, emptyStringReplace);
							
								//Move the key name criterion from the where clause into the join condition
								String findKeyName = "(" + alias + ".okeyname";
								// Text from just after "(" up to the first ")" becomes the join
								// condition, and both brackets are removed from the WHERE clause.
								if (where.contains(findKeyName)) {
									int keyStart = where.indexOf(findKeyName);
									int keyEnd = where.indexOf(")", keyStart + 1);
							 
									andJoinCrit = where.substring(keyStart + 1, keyEnd);
									where = where.substring(0, keyStart) + where.substring(keyEnd + 1);
									where = where.replace("(    and  (", "( (");
								}
								// The outer join keeps objects without a key row, whose okeydata
								// then reads null.
								joinType = "left outer join";
							}
							
							tables[a] = joinType + " " + tableName + " on " + alias + ".parentid = objid";
							
							if (andJoinCrit.length() > 0) {
								tables[a] += " and " + andJoinCrit;
							}
						}
					}
					
					findSql.setWhereClause(where);
					// For example, "objekte,objkeys k1" becomes "objekte left outer join objkeys
					// k1 on k1.parentid = objid and k1.okeyname...".
					findSql.setFromTables(Tools.join(tables, " "));
					return true;
				}
			}
		}
		
		return false;
	}
}
