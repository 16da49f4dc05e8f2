package jetbrains.youtrack.textindex.exactmatch;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.youtrack.textindex.analysis.CharTablesKt;

import org.jetbrains.annotations.NotNull;

/**
 * Encodes text for exact-match search. The text is normalised (lower-cased, whitespace runs
 * collapsed into one space, trimmed), then every char becomes a four-digit hex token, which the
 * analyzer keeps as it is. The phrase field holds one token per char, so a phrase query finds any
 * char sequence, punctuation included, even inside longer words. The filter fields hold the
 * distinct 1-, 2- and 4-grams of chars, which prune documents before the phrase is checked.
 */
public final class ExactMatchStringTransform {
    /**
     * The record separator never occurs in typed queries, so an exact match cannot span two field
     * values; the spaces keep words of neighbouring values apart in the other fields.
     */
    private static final char RECORD_SEPARATOR = '\u001E';
    private static final String FIELD_VALUE_SEPARATOR = " " + RECORD_SEPARATOR + " ";

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * The normalised form of every char: whitespace becomes a space, anything else is lower-cased.
     */
    private static final char[] NORMALIZED = new char[65536];
    private static final int NON_DELIMITERS_HASH;

    static {
        for (int i = 0; i < NORMALIZED.length; ++i) {
            final char c = (char) i;
            final boolean space = c != RECORD_SEPARATOR && (Character.isWhitespace(c) || Character.isSpaceChar(c));
            NORMALIZED[i] = space ? ' ' : CharTablesKt.getToLowerCase(c);
        }
        NON_DELIMITERS_HASH = Arrays.hashCode(NORMALIZED);
    }

    private ExactMatchStringTransform() {
    }

    /**
     * Changes whenever the char table does (e.g. with a new Unicode version), which makes the
     * index rebuild.
     */
    public static int getNonDelimitersHash() {
        return NON_DELIMITERS_HASH;
    }

    @NotNull
    public static String getFieldValueSeparator() {
        return FIELD_VALUE_SEPARATOR;
    }

    @NotNull
    public static String charsToSearchablePhrase(@NotNull String s) {
        return grams(s, 1, false);
    }

    @NotNull
    public static String charsToSearchablePhraseQuoted(@NotNull String s) {
        return '"' + charsToSearchablePhrase(s) + '"';
    }

    @NotNull
    public static String charsToSearchableFilter(@NotNull String s) {
        return grams(s, 1, true);
    }

    @NotNull
    public static String charsToSearchableFilter2(@NotNull String s) {
        return grams(s, 2, true);
    }

    @NotNull
    public static String charsToSearchableFilter4(@NotNull String s) {
        return grams(s, 4, true);
    }

    /**
     * The n-grams of the normalised text as hex tokens separated by spaces, each one once if
     * distinct is set; empty when the text is shorter than n.
     */
    private static String grams(String s, int n, boolean distinct) {
        final String text = normalize(s);
        final int count = text.length() - n + 1;
        if (count <= 0) {
            return "";
        }
        final Set<String> seen = distinct ? new LinkedHashSet<>() : null;
        final StringBuilder result = new StringBuilder(count * (4 * n + 1));
        final char[] token = new char[4 * n];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < n; ++j) {
                final char c = text.charAt(i + j);
                token[4 * j] = HEX_DIGITS[c >> 12];
                token[4 * j + 1] = HEX_DIGITS[(c >> 8) & 0xf];
                token[4 * j + 2] = HEX_DIGITS[(c >> 4) & 0xf];
                token[4 * j + 3] = HEX_DIGITS[c & 0xf];
            }
            if (seen == null || seen.add(new String(token))) {
                if (result.length() > 0) {
                    result.append(' ');
                }
                result.append(token);
            }
        }
        return result.toString();
    }

    private static String normalize(String s) {
        final StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ++i) {
            final char c = NORMALIZED[s.charAt(i)];
            // a space is kept only after a non-space, so runs collapse and leading ones go
            if (c != ' ' || (result.length() > 0 && result.charAt(result.length() - 1) != ' ')) {
                result.append(c);
            }
        }
        final int length = result.length();
        if (length > 0 && result.charAt(length - 1) == ' ') {
            result.setLength(length - 1);
        }
        return result.toString();
    }
}
