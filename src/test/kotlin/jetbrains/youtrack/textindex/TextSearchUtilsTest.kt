/*
 * Checks the static query helpers on plain strings and on a Lucene classic parser, without
 * starting a host. The tests cover cleaning, colon expansion, quoting, reversal and the handling
 * of lone asterisks.
 */
package jetbrains.youtrack.textindex

import jetbrains.youtrack.textindex.analysis.GenericAnalyzer
import org.apache.lucene.queryparser.classic.QueryParser
import org.junit.Assert.assertEquals
import org.junit.Test

class TextSearchUtilsTest {

    @Test
    fun `queries are cleaned before parsing`() {
        // !, /, backslashes and ; split words, and a run of them becomes one space.
        assertEquals("a b c", TextSearchUtils.preProcessQueryString("a!/b\\\\;c"))
        // A colon form becomes three alternatives: the field form, a phrase and the separate
        // words.
        assertEquals("(a:b) || \"a b\" || (a b)", TextSearchUtils.preProcessQueryString("a:b"))
        assertEquals("foo", TextSearchUtils.preProcessQueryString("foo:"))
        // Inside double quotes the colon just splits words, and there is no expansion.
        assertEquals("\"a b\"", TextSearchUtils.preProcessQueryString("\"a:b\""))
        // Text in single quotes is left as it is.
        assertEquals("'a!b'", TextSearchUtils.preProcessQueryString("'a!b'"))
        assertEquals("", TextSearchUtils.preProcessQueryString(" ; "))
    }

    @Test
    fun `reversed queries keep words apart and lone asterisks are dropped`() {
        // Each word is reversed and so is the word order; the comma is dropped.
        assertEquals("dc ba", TextSearchUtils.reverseQueryStringSafe("ab, cd"))
        assertEquals("", TextSearchUtils.reverseQueryStringSafe(""))
        val parser = QueryParser("f", GenericAnalyzer())
        // apply sets AND on the shared parser, so the call on the next line parses with AND too.
        assertEquals("+f:x +f:y", TextSearchUtils.modifyAloneAsterisks(parser.apply { defaultOperator = QueryParser.Operator.AND }, "x ** y").toString())
        // Trailing asterisks give one prefix query.
        assertEquals("f:ab*", TextSearchUtils.modifyAloneAsterisks(parser, "ab***").toString())
    }
}
