package eu.fenvatia.serialization.xml;

/**
 * Marker returned by XMLEncoder for a value that is not written as text but through its getters.
 */
public class SerializationComplexType {
}
