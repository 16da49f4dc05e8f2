package jetbrains.youtrack.textindex.analysis.ukr

import morfologik.stemming.Dictionary
import org.apache.lucene.analysis.CharArraySet
import org.apache.lucene.analysis.TokenStream
import org.apache.lucene.analysis.morfologik.MorfologikFilter
import org.apache.lucene.analysis.uk.UkrainianMorfologikAnalyzer

/**
 * Replaces each word by its Ukrainian lemmas (several lemmas share one position); words missing
 * from the dictionary pass unchanged.
 */
class UkrainianStemFilter(input: TokenStream) : MorfologikFilter(input, dictionary) {

    companion object {
        /**
         * Loaded once; the .info metadata next to the .dict resource is found by Dictionary.read.
         */
        private val dictionary: Dictionary by lazy {
            Dictionary.read(UkrainianStemFilter::class.java.getResource("/ua/net/nlp/ukrainian.dict")
                ?: throw IllegalStateException("Ukrainian dictionary not found"))
        }

        val stopwords: CharArraySet
            get() = UkrainianMorfologikAnalyzer.getDefaultStopSet()

        fun stopWords(): CharArraySet = stopwords
    }
}
