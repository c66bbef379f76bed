package eu.fenvatia.parsers;

import java.util.HashMap;

/**
 * Variables of an expression: name to value. ExpressionParser binds each entry as a variable of
 * that name; a String[] value becomes a JavaScript array.
 */
public class ExpressionDictionary extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

}
