package eu.fenvatia.elo.ix.helperplugins;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex replace-all where a callback computes each replacement.
 */
public class CallbackMatcher {

    public interface Callback {
        /**
         * The replacement for this match; null replaces it with nothing.
         */
        String matchFound(MatchResult match);
    }

    /**
     * Replaces every match of regex in input by the callback's result, taken literally
     * ("$" and "\" in it have no special meaning).
     */
    public static String replace(String regex, String input, Callback callback) {
        Matcher matcher = Pattern.compile(regex).matcher(input);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String replacement = callback.matchFound(matcher.toMatchResult());
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement == null ? "" : replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
