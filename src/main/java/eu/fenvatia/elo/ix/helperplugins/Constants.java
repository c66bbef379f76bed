package eu.fenvatia.elo.ix.helperplugins;

public class Constants 
{
	/**
	 * Name prefixes shared across the helper plugins.
	 */
	public static final String WFNodeUserPrefix = "IX_WF_NODE_";
	public static final String ObjKeyPrefix = "IX_GRP_";
}
