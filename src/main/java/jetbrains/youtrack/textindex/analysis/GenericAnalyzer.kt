/*
 * Builds Lucene token streams for text-index fields and lets callers tune stop words and add
 * language stemmers at run time. Text first passes through initReader, where ExtraDelimiterReader
 * and BufferedReplacingReader rewrite chars, plus a Ukrainian char map when that language is on.
 * createComponents then tokenizes it and, depending on the field name, folds, lowercases, drops
 * stop words and stems. stopwordSet and customStemFilters are shared mutable state read each time
 * components are built, and because the reuse strategy never caches, changes take effect on the
 * next token stream.
 */
package jetbrains.youtrack.textindex.analysis

import java.io.IOException
import java.io.Reader
import java.util.Locale

import jetbrains.exodus.core.dataStructures.hash.HashMap
import jetbrains.exodus.core.dataStructures.hash.HashSet
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet
import jetbrains.youtrack.textindex.TextIndexManagerBase
import jetbrains.youtrack.textindex.analysis.ukr.UkrainianStemFilter

import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.analysis.CharArraySet
import org.apache.lucene.analysis.LowerCaseFilter
import org.apache.lucene.analysis.StopFilter
import org.apache.lucene.analysis.TokenStream
import org.apache.lucene.analysis.ar.ArabicStemFilter
import org.apache.lucene.analysis.charfilter.MappingCharFilter
import org.apache.lucene.analysis.charfilter.NormalizeCharMap
import org.apache.lucene.analysis.cjk.CJKBigramFilter
import org.apache.lucene.analysis.cz.CzechStemFilter
import org.apache.lucene.analysis.el.GreekStemFilter
import org.apache.lucene.analysis.en.PorterStemFilter
import org.apache.lucene.analysis.hu.HungarianAnalyzer
import org.apache.lucene.analysis.hu.HungarianLightStemFilter
import org.apache.lucene.analysis.lv.LatvianStemFilter
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter
import org.apache.lucene.analysis.pl.PolishAnalyzer
import org.apache.lucene.analysis.snowball.SnowballFilter
import org.apache.lucene.analysis.standard.ClassicAnalyzer
import org.apache.lucene.analysis.standard.StandardTokenizer
import org.apache.lucene.analysis.stempel.StempelFilter
import org.apache.lucene.analysis.stempel.StempelStemmer
import org.egothor.stemmer.Trie

class GenericAnalyzer @JvmOverloads constructor(private val replaceColon: Boolean = false) :
    Analyzer(TrivialReuseStrategy()) {

    /**
     * Language names in the order they were added; createComponents applies their stem filters in
     * this order, before Porter.
     */
    private val customStemFilters = LinkedHashSet<String>()

    /**
     * Starts as a copy of the classic English stop set, so changes here don't touch
     * ClassicAnalyzer's set. addLanguage mutates it in place, while setStopWordExceptions and
     * removeLanguage replace it.
     */
    var stopwordSet: CharArraySet = CharArraySet.copy(ClassicAnalyzer().stopwordSet)

    fun isStopword(word: String): Boolean {
        return stopwordSet.contains(word)
    }

    /**
     * Builds a new case-sensitive set holding every current stop word not among the exceptions, so
     * exceptions must match exactly. Stop words added later by addLanguage are not filtered; e.g.
     * an exception that is also a Ukrainian stop word comes back after addLanguage(UKRAINIAN).
     */
    fun setStopWordExceptions(stopWordExceptions: Array<String>) {
        val stopWordExceptionSet = HashSet<String>()
        stopWordExceptionSet.addAll(stopWordExceptions.asList())
        val newSet = CharArraySet(1, false)
        for (word in stopwordSet) {
            // Iterating a CharArraySet yields char arrays, hence the cast before comparing against
            // the String exceptions.
            if (!stopWordExceptionSet.contains(String(word as CharArray))) {
                newSet.add(word)
            }
        }
        stopwordSet = newSet
    }

    override fun createComponents(fieldName: String): TokenStreamComponents {
        val src = StandardTokenizer()
        src.maxTokenLength = 255

        var tok: TokenStream = src
        // Exact-match fields keep the raw tokens, with no folding, lowercasing, stop words or
        // stemming.
        if (!fieldName.startsWith(TextIndexManagerBase.ENTIRE_DOCUMENT_EXACT_MATCH_FIELD) && !fieldName.startsWith(TextIndexManagerBase.ENTIRE_DOCUMENT_EXACT_MATCH_FILTER_FIELD)) {
            tok = ASCIIFoldingFilter(tok)
            tok = LowerCaseFilter(tok)
            // The reversed field is folded and lowercased but is not stop-filtered or stemmed.
            if (fieldName != TextIndexManagerBase.ENTIRE_DOCUMENT_REVERSED_FIELD) {
                tok = StopFilter(tok, stopwordSet)
                if (customStemFilters.isNotEmpty()) {
                    for (customStemFilter in customStemFilters) {
                        // Each known language wraps the stream built so far; a name missing from
                        // stemFilters, or a factory returning null, leaves the stream unchanged.
                        tok = stemFilters.get(customStemFilter)?.let { it(tok) } ?: tok
                    }
                }
                tok = PorterStemFilter(tok) // add usual English stemming
            }
        }

        return TokenStreamComponents(src, tok)
    }

    /**
     * Prefix and wildcard terms of a query are folded and lowercased as createComponents does for
     * the same field.
     */
    override fun normalize(fieldName: String, `in`: TokenStream): TokenStream {
        return if (fieldName.startsWith(TextIndexManagerBase.ENTIRE_DOCUMENT_EXACT_MATCH_FIELD)) `in` else LowerCaseFilter(ASCIIFoldingFilter(`in`))
    }

    /**
     * Reading goes through ExtraDelimiterReader first, so a plain apostrophe is already a space
     * before the Ukrainian map runs. Curly and modifier apostrophes, which the map turns into "'"
     * afterwards, therefore stay inside the token.
     */
    override fun initReader(fieldName: String, reader: Reader): Reader {
        var composedReader: Reader = BufferedReplacingReader(ExtraDelimiterReader(reader, replaceColon))
        if (customStemFilters.contains(UKRAINIAN)) { // decompose apostrophes and remove decomposable symbols
            composedReader = MappingCharFilter(ukrNormalizingMap, composedReader)
        }
        return composedReader
    }

    override fun initReaderForNormalization(fieldName: String, reader: Reader): Reader {
        return BufferedReplacingReader(ExtraDelimiterReader(reader, replaceColon))
    }

    /**
     * Never hands back cached components, so every tokenStream call rebuilds them through
     * createComponents and sees the current stopwordSet and languages.
     */
    private class TrivialReuseStrategy : ReuseStrategy() {
        override fun getReusableComponents(
            analyzer: Analyzer?,
            fieldName: String?
        ): TokenStreamComponents? {
            return null
        }

        override fun setReusableComponents(
            analyzer: Analyzer,
            fieldName: String,
            components: TokenStreamComponents
        ) {
            // do nothing
        }
    }

    /**
     * Adds the language's stop words to the current set in place; every other language only gets a
     * stemmer. Adding a language twice keeps one entry in customStemFilters.
     */
    fun addLanguage(lang: String) {
        customStemFilters.add(lang)
        if (lang == UKRAINIAN) {
            stopwordSet.addAll(UkrainianStemFilter.stopwords)
        } else if (lang == HUNGARIAN) {
            stopwordSet.addAll(HungarianAnalyzer.getDefaultStopSet())
        }
    }

    /**
     * Drops every word of the language's stop set, including words that were also English stop
     * words or were added another way.
     */
    fun removeLanguage(lang: String) {
        customStemFilters.remove(lang)
        if (lang == UKRAINIAN) {
            stopwordSet = CharArraySet(stopwordSet.filterNot { UkrainianStemFilter.stopWords().contains(it) }, false)
        } else if (lang == HUNGARIAN) {
            stopwordSet = CharArraySet(stopwordSet.filterNot { HungarianAnalyzer.getDefaultStopSet().contains(it) }, false)
        }
    }

    /**
     * Each Polish filter builds a new stemmer, but all of them share the table loaded once by the
     * companion.
     */
    class PolishStemmer : StempelStemmer(DEFAULT_TABLE) {
        companion object {
            private val DEFAULT_TABLE: Trie

            init {
                try {
                    DEFAULT_TABLE = StempelStemmer.load(
                        PolishAnalyzer::class.java.getResourceAsStream("stemmer_20000.tbl")
                    )
                } catch (ex: IOException) {
                    // An IOException while loading fails the companion's initialization, so
                    // constructing a PolishStemmer throws.
                    throw RuntimeException("Unable to load default stemming tables", ex)
                }
            }
        }
    }

    companion object {
        const val RUSSIAN: String = "Russian"

        const val GERMAN: String = "German"

        const val FRENCH: String = "French"

        const val SPANISH: String = "Spanish"

        const val PORTUGUESE: String = "Portuguese"

        const val ITALIAN: String = "Italian"

        const val DUTCH: String = "Dutch"

        const val FINNISH: String = "Finnish"

        const val SWEDISH: String = "Swedish"

        const val NORWEGIAN: String = "Norwegian"

        const val DANISH: String = "Danish"

        const val POLISH: String = "Polish"

        const val CZECH: String = "Czech"

        const val GREEK: String = "Greek"

        const val LATVIAN: String = "Latvian"

        const val ARABIC: String = "Arabic"

        const val TURKISH: String = "Turkish"

        const val CHINESE: String = "Chinese"

        const val JAPANESE: String = "Japanese"

        const val KOREAN: String = "Korean"

        const val UKRAINIAN: String = "Ukrainian"

        const val HUNGARIAN: String = "Hungarian"

        /**
         * Folds to ASCII, then lowercases with Locale.ROOT so the result doesn't depend on the
         * default locale; e.g. "Café" becomes "cafe".
         */
        @JvmStatic
        fun removeAccents(source: String): String {
            val length: Int = source.length
            val out = CharArray(length * 4) // folding may expand a char into up to four chars
            val decomposed = source.toCharArray()
            val newSize: Int = ASCIIFoldingFilter.foldToASCII(decomposed, 0, out, 0, length)
            return String(out, 0, newSize).lowercase(Locale.ROOT)
        }

        /**
         * Built once and shared by every Ukrainian-enabled reader.
         */
        private val ukrNormalizingMap: NormalizeCharMap = ukrNormalizingMap()

        private fun ukrNormalizingMap(): NormalizeCharMap {
            val builder = NormalizeCharMap.Builder()
            builder.add("\u2019", "'") // right single quotation mark
            builder.add("\u2018", "'") // left single quotation mark
            builder.add("\u02BC", "'") // modifier letter apostrophe
            builder.add("`", "'") // grave accent
            builder.add("\u00b4", "'")
            // Combining accents and soft hyphens map to nothing, so words typed with stress marks
            // or hyphenation points match their plain forms.
            builder.add("\u0301", "") // combining acute accent
            builder.add("\u00AD", "") // soft hyphen
            builder.add("\u0491", "г") // normalize lowercase ґ to г
            builder.add("\u0490", "Г") // normalize uppercase Ґ to Г
            return builder.build()
        }

        /**
         * Factories keyed by the exact language names above. Lookup is case-sensitive, so
         * "russian" finds no stemmer. Chinese, Japanese and Korean share one CJK bigram factory.
         */
        private val stemFilters = HashMap<String, (input: TokenStream) -> TokenStream?>().apply {
            put(RUSSIAN, { input -> SnowballFilter(input, RUSSIAN) })
            put(GERMAN, { input -> SnowballFilter(input, GERMAN) })
            put(FRENCH, { input -> SnowballFilter(input, FRENCH) })
            put(SPANISH, { input -> SnowballFilter(input, SPANISH) })
            put(PORTUGUESE, { input -> SnowballFilter(input, PORTUGUESE) })
            put(ITALIAN, { input -> SnowballFilter(input, ITALIAN) })
            put(DUTCH, { input -> SnowballFilter(input, DUTCH) })
            put(FINNISH, { input -> SnowballFilter(input, FINNISH) })
            put(SWEDISH, { input -> SnowballFilter(input, SWEDISH) })
            put(NORWEGIAN, { input -> SnowballFilter(input, NORWEGIAN) })
            put(DANISH, { input -> SnowballFilter(input, DANISH) })
            put(POLISH, { input -> StempelFilter(input, PolishStemmer()) })
            put(CZECH, { input -> CzechStemFilter(input) })
            put(GREEK, { input -> GreekStemFilter(input) })
            put(LATVIAN, { input -> LatvianStemFilter(input) })
            put(ARABIC, { input -> ArabicStemFilter(input) })
            put(TURKISH, { input -> SnowballFilter(input, TURKISH) })
            val cjk: (input: TokenStream) -> TokenStream? = { input -> CJKBigramFilter(input) }
            put(CHINESE, cjk)
            put(JAPANESE, cjk)
            put(KOREAN, cjk)
            put(UKRAINIAN, { input -> UkrainianStemFilter(input) })
            put(HUNGARIAN, { input -> HungarianLightStemFilter(input) })
        }
    }
}
