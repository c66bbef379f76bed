package eu.fenvatia.elo.ix.helperplugins;

/**
 * Result of DBHelper.calcStatistics. Nothing fills it yet, so it has no members.
 */
public class DBStatisticsResult {
}
