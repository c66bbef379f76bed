package eu.fenvatia.elo.ix.helperplugins;

import eu.fenvatia.elo.ix.helperplugins.structures.GetAggregatedValuesParameters;

public class FindSordsSQLBuilder {

	public FindSordsSQLBuilder() {}
	
	/**
	 * Builds the sql string for the given parameters. Currently returns an empty string.
	 * @param p
	 * @param dbEngine
	 * @return
	 */
	public String buildSQL(GetAggregatedValuesParameters p, DBEngine dbEngine) {
		
		return "";
		
	}
	
}
