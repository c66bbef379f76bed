package eu.fenvatia.elo.ix.helperplugins.structures;

/**
 * A column of a workflow data view. Nothing reads a column's content yet, so it has no fields and
 * Gson skips whatever the JSON holds for it.
 */
public class DataViewColumn {
}
