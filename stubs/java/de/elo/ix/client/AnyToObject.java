// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

public class AnyToObject {
    // type codes; scalars other than String and byte[] travel as text in stringValue
    static final int NULL = 0, INT = 3, LONG = 4, BOOL = 5, DECIMAL = 6, DOUBLE = 7, STRING = 8, TIMESTAMP = 9,
            BYTES = 1001, ARRAY = 1002;

    public static Object toObject(Any any) {
        if (any == null) return null;
        String s = any.getStringValue();
        switch (any.getType()) {
            case NULL: return null;
            case STRING: return s;
            case INT: return Integer.valueOf(s);
            case LONG: return Long.valueOf(s);
            case BOOL: return Boolean.valueOf(s);
            case DECIMAL: return new BigDecimal(s);
            case DOUBLE: return Double.valueOf(s);
            case TIMESTAMP: return Timestamp.valueOf(s);
            case BYTES: return any.getByteArray();
            case ARRAY:
                Any[] items = any.getAnyArray() == null ? new Any[0] : any.getAnyArray();
                Object[] ret = new Object[items.length];
                for (int i = 0; i < items.length; i++) ret[i] = toObject(items[i]);
                return ret;
            default: throw new IllegalArgumentException("Unknown Any type " + any.getType());
        }
    }

    public static Any fromObject(Object o) {
        Any any = new Any();
        if (o == null) {
            any.setType(NULL);
        } else if (o instanceof byte[]) {
            any.setType(BYTES);
            any.setByteArray((byte[]) o);
        } else if (o.getClass().isArray() || o instanceof Collection) {
            Object[] items = o instanceof Collection ? ((Collection<?>) o).toArray() : null;
            int n = items != null ? items.length : Array.getLength(o);
            Any[] anys = new Any[n];
            for (int i = 0; i < n; i++) anys[i] = fromObject(items != null ? items[i] : Array.get(o, i));
            any.setType(ARRAY);
            any.setAnyArray(anys);
        } else {
            any.setType(scalarType(o));
            boolean plainDate = o instanceof Date && !(o instanceof Timestamp);
            any.setStringValue(plainDate ? new Timestamp(((Date) o).getTime()).toString() : o.toString());
        }
        return any;
    }

    private static int scalarType(Object o) {
        if (o instanceof String || o instanceof Character) return STRING;
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) return INT;
        if (o instanceof Long) return LONG;
        if (o instanceof Boolean) return BOOL;
        if (o instanceof BigDecimal || o instanceof BigInteger) return DECIMAL;
        if (o instanceof Double || o instanceof Float) return DOUBLE;
        if (o instanceof Date) return TIMESTAMP;
        throw new IllegalArgumentException("Cannot convert " + o.getClass().getName() + " to Any");
    }
}
