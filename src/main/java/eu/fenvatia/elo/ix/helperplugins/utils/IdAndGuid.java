package eu.fenvatia.elo.ix.helperplugins.utils;

import byps.RemoteException;

import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;

import java.util.UUID;

/**
 * An object given as a numeric id or a GUID, with or without parentheses. Given an IX connection,
 * any other non-empty text (e.g. a GUID or an ARCPATH:/FSPATH: path) is resolved to the object's
 * id and GUID through checkoutSord.
 */
public class IdAndGuid {
    private String text;
    private Integer id;
    /**
     * Kept in the "(GUID)" form.
     */
    private String guid;

    /**
     * Parses only; text that is neither an id nor a GUID leaves both unset.
     */
    public IdAndGuid(String idOrGuid) {
        text = idOrGuid == null ? "" : idOrGuid.trim();
        if (text.isEmpty()) {
            return;
        }
        try {
            id = Integer.parseInt(text);
            return;
        } catch (NumberFormatException ex) {
            // not an id
        }
        String bare = text.startsWith("(") && text.endsWith(")") ? text.substring(1, text.length() - 1) : text;
        try {
            UUID.fromString(bare);
            guid = "(" + bare + ")";
        } catch (IllegalArgumentException ex) {
            // neither id nor GUID
        }
    }

    /**
     * Parses and, unless an id was given, looks the object up; an unknown object throws.
     */
    public IdAndGuid(String idOrGuid, IXConnection ixConn) throws RemoteException {
        this(idOrGuid);
        if (id == null && !isEmpty() && ixConn != null) {
            Sord sord = ixConn.ix().checkoutSord(guid != null ? guid : text, SordC.mbLean, LockC.NO);
            id = sord.getId();
            guid = sord.getGuid();
        }
    }

    public static IdAndGuid fromGuidOrId(String idOrGuid) {
        return new IdAndGuid(idOrGuid);
    }

    /**
     * True for null or blank input.
     */
    public boolean isEmpty() {
        return text.isEmpty();
    }

    public boolean hasId() {
        return id != null;
    }

    public boolean hasGuid() {
        return guid != null;
    }

    /**
     * The numeric id, or null when it was neither given nor resolved.
     */
    public Integer getId() {
        return id;
    }
}
