package eu.fenvatia.parsers;

import java.util.Arrays;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Evaluates an expression as JavaScript (Rhino), e.g. STATUS == "new" &amp;&amp; name != "" or
 * "WF " + name, with the dictionary's entries bound as variables. The scope has the standard
 * objects only, no access to Java classes.
 */
public class ExpressionParser {

    /**
     * The value of the expression: a String, Number or Boolean, or null for null input and an
     * undefined or null result. A syntax error or an unknown variable throws.
     */
    public Object eval(String expression, ExpressionDictionary dic) {
        if (expression == null) {
            return null;
        }
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            // interpreted: a short expression is not worth compiling to a class
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initSafeStandardObjects();
            if (dic != null) {
                for (Map.Entry<String, Object> entry : dic.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof Object[]) {
                        Object[] items = (Object[]) value;
                        value = cx.newArray(scope, Arrays.copyOf(items, items.length, Object[].class));
                    } else {
                        value = Context.javaToJS(value, scope);
                    }
                    ScriptableObject.putProperty(scope, entry.getKey(), value);
                }
            }
            Object result = cx.evaluateString(scope, expression, "expression", 1, null);
            if (result instanceof Wrapper) {
                result = ((Wrapper) result).unwrap();
            }
            if (result == null || result instanceof Undefined) {
                return null;
            }
            if (result instanceof CharSequence) {
                return result.toString();
            }
            return result;
        } finally {
            Context.exit();
        }
    }
}
