/*
 * Tests the search languages of the text index. It turns a stemmer on through the settings, checks
 * that the settings entity and the manager's stemmer flags stay in step both ways, and checks what
 * adding and removing each language does to GenericAnalyzer's tokens and stop words.
 */
package jetbrains.youtrack.textindex

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.textindex.analysis.GenericAnalyzer
import jetbrains.youtrack.textindex.api.textIndexSettings
import jetbrains.youtrack.textindex.settings.SyntaxParserImpl
import jetbrains.youtrack.textindex.settings.XdTextIndexSettings
import kotlinx.dnq.query.firstOrNull
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class LanguagesTest : TextIndexTestBase() {

    @Test
    fun `a language turned on in the settings is applied and the index rebuilt`() {
        issue("Die Häuser sind alt")
        manager.waitForPendingDocs()
        // no prefix of hauser, and English stemming keeps the forms apart
        assertEquals(emptyList<Any>(), search("Häusern"))
        // Only English is enabled by default.
        assertEquals(listOf(SearchOptimizedLanguage.ENGLISH), transactional { SearchOptimizedLanguage.getAllEnabled() })
        transactional {
            textIndexSettings.stemGerman = true
            // init applies the changed settings, which turns on the manager's German stemmer, and
            // the wait lets the rebuilt index fill.
            XdTextIndexSettings.init()
        }
        manager.waitForPendingDocs()
        assertTrue(manager.useGermanStemmer)
        // With the German stemmer, Hauses finds the issue whose text has Häuser.
        assertEquals(listOf("Die Häuser sind alt"), search("Hauses"))
        assertEquals(listOf(SearchOptimizedLanguage.ENGLISH, SearchOptimizedLanguage.GERMAN), transactional { SearchOptimizedLanguage.getAllEnabled() })
        assertEquals(SearchOptimizedLanguage.GERMAN, SearchOptimizedLanguage.fromLocale(Locale("de", "DE")))
        // Only a locale with the country DE maps to German; a bare de gives null.
        assertNull(SearchOptimizedLanguage.fromLocale(Locale("de")))
    }

    @Test
    fun `the settings are found or made with the manager's flags, with the parser and ignored fields`() {
        // Deleting the settings entity makes the next read create it again, and the new entity
        // takes stemFrench from the manager's flag.
        transactional { XdTextIndexSettings.all().firstOrNull()!!.entity.delete() }
        manager.useFrenchStemmer = true
        assertTrue(transactional { textIndexSettings.stemFrench })
        assertTrue(textIndexMetaData.syntaxParser is SyntaxParserImpl)
        // Comments of issues and parents of articles are fields that the similarity search
        // ignores.
        assertTrue("comments" in manager.getSimilarityIgnoredFields("Issue"))
        assertTrue("parents" in manager.getSimilarityIgnoredFields("Article"))
        // The false value reaches the manager only after the settings are read again on the next
        // line.
        transactional { textIndexSettings.stemFrench = false }
        transactional { textIndexSettings }
        assertEquals(false, manager.useFrenchStemmer)
    }

    @Test
    fun `each language adds its stemming and stop words, and removing it takes them away`() {
        val samples = mapOf(
            GenericAnalyzer.RUSSIAN to "книгами", GenericAnalyzer.GERMAN to "häuser", GenericAnalyzer.FRENCH to "chevaux",
            GenericAnalyzer.SPANISH to "cantando", GenericAnalyzer.PORTUGUESE to "cantando", GenericAnalyzer.ITALIAN to "ragazzi",
            GenericAnalyzer.DUTCH to "huizen", GenericAnalyzer.FINNISH to "taloissa", GenericAnalyzer.SWEDISH to "husen",
            GenericAnalyzer.NORWEGIAN to "husene", GenericAnalyzer.DANISH to "husene", GenericAnalyzer.POLISH to "książkami",
            GenericAnalyzer.CZECH to "knihami", GenericAnalyzer.GREEK to "σπιτια", GenericAnalyzer.LATVIAN to "mājām",
            GenericAnalyzer.ARABIC to "الكتاب", GenericAnalyzer.TURKISH to "evlerde", GenericAnalyzer.CHINESE to "中文搜索",
            GenericAnalyzer.JAPANESE to "日本語検索", GenericAnalyzer.KOREAN to "한국어검색", GenericAnalyzer.UKRAINIAN to "книжками",
            GenericAnalyzer.HUNGARIAN to "házakban"
        )
        // Each language gets a fresh analyzer, so the tokens and stop word count it is compared
        // with come from the defaults alone.
        for ((language, word) in samples) {
            val analyzer = GenericAnalyzer()
            val plain = tokens(analyzer, word)
            val stopWords = analyzer.stopwordSet.size
            analyzer.addLanguage(language)
            // The sample word must give other tokens once the language is added, and the same
            // tokens as before once it is removed.
            assertNotEquals(language, plain, tokens(analyzer, word))
            analyzer.removeLanguage(language)
            assertEquals(language, plain, tokens(analyzer, word))
            if (language != GenericAnalyzer.HUNGARIAN) {
                // the Hungarian stop words include two English ones
                assertEquals(language, stopWords, analyzer.stopwordSet.size)
            }
        }
        val analyzer = GenericAnalyzer()
        analyzer.addLanguage(GenericAnalyzer.UKRAINIAN)
        // Ukrainian brings або as a stop word. Removing the language must drop it while the
        // English the stays.
        assertTrue(analyzer.isStopword("або"))
        analyzer.removeLanguage(GenericAnalyzer.UKRAINIAN)
        assertTrue(!analyzer.isStopword("або") && analyzer.isStopword("the"))
    }

    /**
     * Runs the analyzer over the text as the entire_doc field and collects every term in order.
     * end and close finish the stream, as Lucene needs before the analyzer gives out another
     * stream.
     */
    private fun tokens(analyzer: GenericAnalyzer, text: String): List<String> {
        val stream = TextSearchUtils.tokenStream(analyzer, "entire_doc", text)
        val term = stream.addAttribute(CharTermAttribute::class.java)
        val result = ArrayList<String>()
        while (stream.incrementToken()) result.add(term.toString())
        stream.end()
        stream.close()
        return result
    }
}
