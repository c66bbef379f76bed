/*
 * Three coarse right levels, separate from the bit flags in AclItem.
 */
package eu.fenvatia.net;

public enum AclRights {
    NoRights,
    Read,
    Write
}
