package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers with Kotlin's semantics: whitespace is anything Character.isWhitespace or
 * Character.isSpaceChar accepts.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Empty text counts as blank.
     */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) {
            start++;
        }
        // end > start stops an all-whitespace text from being scanned twice, so it trims to empty.
        while (end > start && isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    // Drops every trailing occurrence of the character, so "a//" gives "a"
    public static String trimEnd(String text, char c) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * Splits on any of the literal delimiters, keeping empty parts. At each position the first
     * delimiter in the array that matches wins; an empty delimiter matches between every character.
     */
    public static List<String> split(String text, String[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int searchFrom = 0;
        while (true) {
            int foundAt = -1;
            String found = null;
            // i may equal text.length(), so an empty delimiter still matches at the very end.
            for (int i = searchFrom; i <= text.length() && found == null; i++) {
                for (String delimiter : delimiters) {
                    if (text.startsWith(delimiter, i)) {
                        foundAt = i;
                        found = delimiter;
                        break;
                    }
                }
            }
            if (found == null) {
                break;
            }
            parts.add(text.substring(start, foundAt));
            start = foundAt + found.length();
            // After an empty delimiter the search moves on one character, or it would match the
            // same spot forever. For example, "ab" split on "" gives "", "a", "b", "".
            searchFrom = found.isEmpty() ? start + 1 : start;
        }
        // The part after the last delimiter is always added, so "a," split on "," gives "a" and
        // "".
        parts.add(text.substring(start));
        return parts;
    }

    public static boolean contains(String text, String other, boolean ignoreCase) {
        if (!ignoreCase) {
            return text.contains(other);
        }
        // When other is longer than text the loop never runs and the result is false. An empty
        // other matches at 0.
        for (int i = 0; i <= text.length() - other.length(); i++) {
            if (text.regionMatches(true, i, other, 0, other.length())) {
                return true;
            }
        }
        return false;
    }

    public static String take(String text, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        // When n is at least the length, the whole text is returned.
        return text.substring(0, Math.min(n, text.length()));
    }

    // Literal replacement of every occurrence (no regular expression)
    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
