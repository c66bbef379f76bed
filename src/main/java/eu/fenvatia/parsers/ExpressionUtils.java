package eu.fenvatia.parsers;

/**
 * Converts an expression result. A value that does not convert gives null.
 */
public class ExpressionUtils {

    /**
     * Strings, booleans and finite numbers; a whole number is written without decimals ("5", not
     * "5.0").
     */
    public static String convertToString(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
            return value.toString();
        }
        if (value instanceof CharSequence || value instanceof Boolean || value instanceof Character) {
            return value.toString();
        }
        return null;
    }

    /**
     * Booleans; the strings "true" and "false" (any case); numbers, as true unless 0 (NaN gives
     * null).
     */
    public static Boolean convertToBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof CharSequence) {
            String s = value.toString().trim();
            if (s.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (s.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
            return null;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return Double.isNaN(d) ? null : d != 0;
        }
        return null;
    }
}
