/*
 * Static helpers that prepare free-text search strings for a Lucene QueryParser and shape the
 * queries that come out of it. preProcessQueryString blanks punctuation and expands strings with
 * colons or question marks into alternatives. modifyPrefixOrWildcardQuery turns a delimiter into
 * spaces, then modifyAloneAsterisks drops asterisks not attached to a word before parsing. Other
 * helpers reverse a string word by word, test whether a query holds only term queries, add an
 * entity-type filter and open a reset token stream.
 */
package jetbrains.youtrack.textindex;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.youtrack.textindex.analysis.StringReplace;
import jetbrains.youtrack.textindex.analysis.CharTablesKt;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextSearchUtils {

    /**
     * Maps truncated spellings to a shorter prefix, every key here to "notif"; wrapped as
     * unmodifiable once the static block has filled it.
     */
    static final Map<String, String> HARD_CODED_PREFIXES;

    static {
        final StringHashMap<String> hardCodedPrefixes = new StringHashMap<>();
        hardCodedPrefixes.put("notificatio", "notif");
        hardCodedPrefixes.put("notificati", "notif");
        hardCodedPrefixes.put("notificat", "notif");
        hardCodedPrefixes.put("notifica", "notif");
        hardCodedPrefixes.put("notific", "notif");
        hardCodedPrefixes.put("notifi", "notif");
        HARD_CODED_PREFIXES = Collections.unmodifiableMap(hardCodedPrefixes);
    }

    static Query modifyPrefixOrWildcardQuery(@NotNull QueryParser queryParser,
                                             @NotNull String queryString,
                                             char delimiter) throws ParseException {
        // The delimiter becomes a space so it splits words before the asterisk rules below see
        // them.
        queryString = queryString.replace(delimiter, ' ');
        return modifyAloneAsterisks(queryParser, queryString);
    }

    static Query modifyAloneAsterisks(@NotNull QueryParser queryParser,
                                      @NotNull String queryString) throws ParseException {
        final int queryLen = queryString.length();
        char[] chars = new char[queryLen];
        queryString.getChars(0, queryLen, chars, 0);
        boolean prevIsAsterisk = false;
        // First pass: each asterisk that directly follows another is blanked, so "ab***" becomes
        // "ab*  ".
        for (int i = 0; i < chars.length; ++i) {
            final char c = chars[i];
            if (prevIsAsterisk && c == '*') {
                chars[i] = ' ';
            }
            prevIsAsterisk = (c == '*');
        }
        // Starting as true makes index 0 count as the start of a word.
        boolean prevIsDelimiter = true;
        for (int i = 0; i < chars.length; ++i) {
            final char c = chars[i];
            // An asterisk at a word start that is not followed by a letter or digit stands alone
            // and is blanked: "foo * bar" loses it, "*bar" keeps it.
            if (c == '*' && prevIsDelimiter) {
                if (i == chars.length - 1 || !CharTablesKt.isLetterOrDigit(chars[i + 1])) {
                    chars[i] = ' ';
                }
            }
            prevIsDelimiter = !CharTablesKt.isLetterOrDigit(chars[i]);
        }
        queryString = new String(chars);
        return queryParser.parse(queryString);
    }

    static boolean isQuotedWith(@NotNull String s, char c) {
        final int length = s.length();
        // True only for strings longer than two characters that start and end with c and hold no
        // other c: "'ab'" passes, "''" and "'a'b'" fail.
        return length > 2 && s.charAt(0) == c && s.charAt(length - 1) == c && s.indexOf(c, 1) == length - 1;
    }

    static String preProcessQueryString(@NotNull String queryString) {
        // Single-quoted input skips all rewriting and is returned unchanged.
        if (!isQuotedWith(queryString, '\'')) {
            queryString = queryString.replace('!', ' ');
            queryString = queryString.replace('/', ' ');
            queryString = queryString.replace('\\', ' ');
            queryString = queryString.replace(';', ' ');
            if (StaticSettings.ignoreBraces()) {
                queryString = queryString.replace('{', ' ');
                queryString = queryString.replace('}', ' ');
            }
            if (queryString.indexOf('"') < 0) {
                int length = queryString.length();
                // A trailing colon is dropped, so "state:" becomes "state".
                if (length > 0 && queryString.charAt(length - 1) == ':') {
                    queryString = queryString.substring(0, length - 1);
                }
                // also match as a phrase without colons and as words without question marks
                if (queryString.indexOf('?') >= 0 || queryString.indexOf(':') >= 0) {
                    final String withoutColon = queryString.replace(':', ' ');
                    // Example: "a:b?" becomes (a:b?) || "a b?" || (a b ), which tries the
                    // original, a phrase without colons, and the words without question marks.
                    queryString = "(" + queryString + ") || \"" + withoutColon + "\" || (" + withoutColon.replace('?', ' ') + ")";
                }
            } else {
                // With a double quote present, colons are blanked instead of expanding the query.
                queryString = queryString.replace(':', ' ');
            }
            String replaced;
            while (true) {
                // Repeats until no double space is left; the loop stops when replaceAll hands back
                // the same instance it was given.
                replaced = StringReplace.replaceAll(queryString, "  ", " ");
                if (replaced == queryString) {
                    break;
                }

                queryString = replaced;
            }

            // Input made only of blanked characters collapses to a single space, which is turned
            // into an empty query.
            if (queryString.equals(" ")) {
                queryString = "";
            }
        }

        return queryString;
    }

    /**
     * Walks the string from the end, keeping letters and digits, and writes one space per run of
     * other characters, never a leading one: "ab, cd" gives "dc ba".
     */
    static String reverseQueryStringSafe(@NotNull String queryString) {
        int length = queryString.length();
        if (length == 0) {
            return "";
        }
        boolean prevIsDelimiter = true;
        final StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            final char c = queryString.charAt(length - i - 1);
            if (CharTablesKt.isLetterOrDigit(c)) {
                result.append(c);
                prevIsDelimiter = false;
            } else {
                if (!prevIsDelimiter) {
                    result.append(' ');
                }
                prevIsDelimiter = true;
            }
        }
        // Second pass blanks one-character words with a space on both sides; the first and last
        // positions are never checked, so "x a y" gives "x   y".
        for (int i = 1; i < result.length() - 1; ++i) {
            if (CharTablesKt.isLetterOrDigit(result.charAt(i)) && result.charAt(i - 1) == ' ' && result.charAt(i + 1) == ' ') {
                result.setCharAt(i, ' ');
            }
        }
        return result.toString();
    }

    /**
     * Recurses through boolean clauses; a BooleanQuery with no clauses counts as true, and any
     * other query type gives false.
     */
    static boolean isGroupOfTermQueries(@NotNull Query query) {
        if (query instanceof TermQuery) {
            return true;
        }
        if (query instanceof BooleanQuery) {
            for (BooleanClause clause : (BooleanQuery) query) {
                if (!isGroupOfTermQueries(clause.getQuery())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static Query filterByEntityType(@NotNull Query query, @Nullable String entityType) {
        // A null entity type returns the query unchanged; otherwise the type term is a FILTER
        // clause, which restricts matches without adding to the score.
        if (entityType != null) {
            final BooleanQuery.Builder entityTypeQueryBuilder = new BooleanQuery.Builder();
            entityTypeQueryBuilder.add(new TermQuery(new Term(TextIndexManagerImpl.ENTITY_TYPE_FIELD, entityType)),
                    BooleanClause.Occur.FILTER);
            entityTypeQueryBuilder.add(query, BooleanClause.Occur.MUST);
            query = entityTypeQueryBuilder.build();
        }
        return query;
    }

    public static TokenStream tokenStream(@NotNull Analyzer analyzer,
                                          @NotNull String field,
                                          @NotNull String text) throws IOException {
        final TokenStream result = analyzer.tokenStream(field, new StringReader(text));
        // The stream is reset before it is returned, as Lucene requires before tokens are read;
        // the caller takes ownership of it.
        result.reset();
        return result;
    }
}
