/*
 * Keeps the stored text-index settings entity and the shared textIndexManager in step, in both
 * directions: getOrCreateSettings and initTextIndexManager copy the entity's per-language stemming
 * flags into the manager, while initSettings copies the manager's current flags back into an
 * entity. Every copy overwrites whatever flags the target held before. Copying flags alone
 * triggers no indexing; only initTextIndexManagerAndReindex follows the copy with a reindex.
 */
package jetbrains.youtrack.textindex.settings

import jetbrains.charisma.persistent.textIndexManager
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.textindex.textIndexMetaData
import kotlinx.dnq.creator.findOrNew

class TextIndexSettingsFactory {
    /**
     * Finds the settings entity, or creates one if none matches the empty query, then configures
     * the manager from it. Each call repeats the flag copy, the parser replacement and the field
     * registration, so calling it more than once is not guarded against.
     */
    fun getOrCreateSettings(): XdTextIndexSettings {
        return XdTextIndexSettings.findOrNew { }.apply {
            initTextIndexManager(this)
            textIndexMetaData.syntaxParser = SyntaxParserImpl()
            // Six fields in all are passed by entity type and plain-string name: five issue fields
            // and one article field.
            textIndexManager.setSimilarityIgnoredField(XdIssue.entityType, "issue id")
            textIndexManager.setSimilarityIgnoredField(XdIssue.entityType, "attachments")
            textIndexManager.setSimilarityIgnoredField(XdIssue.entityType, "comments")
            textIndexManager.setSimilarityIgnoredField(XdIssue.entityType, "fields")
            textIndexManager.setSimilarityIgnoredField(XdIssue.entityType, "work items")
            textIndexManager.setSimilarityIgnoredField(XdArticle.entityType, "parents")
        }
    }

    /**
     * Works in the opposite direction to initTextIndexManager: it reads the manager's current
     * flags into the given entity. It neither changes the manager nor reindexes.
     */
    fun initSettings(settings: XdTextIndexSettings) {
        settings.stemRussian = textIndexManager.useRussianStemmer
        settings.stemGerman = textIndexManager.useGermanStemmer
        settings.stemFrench = textIndexManager.useFrenchStemmer
        settings.stemSpanish = textIndexManager.useSpanishStemmer
        settings.stemItalian = textIndexManager.useItalianStemmer
        settings.stemPortuguese = textIndexManager.usePortugueseStemmer
        settings.stemDutch = textIndexManager.useDutchStemmer
        settings.stemSwedish = textIndexManager.useSwedishStemmer
        settings.stemFinnish = textIndexManager.useFinnishStemmer
        settings.stemDanish = textIndexManager.useDanishStemmer
        settings.stemNorwegian = textIndexManager.useNorwegianStemmer
        settings.stemCzech = textIndexManager.useCzechStemmer
        settings.stemPolish = textIndexManager.usePolishStemmer
        settings.stemLatvian = textIndexManager.useLatvianStemmer
        settings.stemGreek = textIndexManager.useGreekStemmer
        settings.stemArabic = textIndexManager.useArabicStemmer
        settings.stemTurkish = textIndexManager.useTurkishStemmer
        settings.stemChinese = textIndexManager.useChineseStemmer
        settings.stemJapanese = textIndexManager.useJapaneseStemmer
        settings.stemKorean = textIndexManager.useKoreanStemmer
        settings.stemUkrainian = textIndexManager.useUkrainianStemmer
        settings.stemHungarian = textIndexManager.useHungarianStemmer
    }

    /**
     * The flags are copied before the reindex so that the reindex runs with the new stemmer
     * choices; without the reindex, only the flags would change.
     */
    fun initTextIndexManagerAndReindex(settings: XdTextIndexSettings) {
        initTextIndexManager(settings)
        textIndexManager.reindex()
    }

    /**
     * Each of the 22 language flags is copied one to one. A flag added to the entity needs a line
     * here and one in initSettings, or the two directions fall out of step.
     */
    private fun initTextIndexManager(settings: XdTextIndexSettings) {
        textIndexManager.useRussianStemmer = settings.stemRussian
        textIndexManager.useGermanStemmer = settings.stemGerman
        textIndexManager.useFrenchStemmer = settings.stemFrench
        textIndexManager.useSpanishStemmer = settings.stemSpanish
        textIndexManager.useItalianStemmer = settings.stemItalian
        textIndexManager.usePortugueseStemmer = settings.stemPortuguese
        textIndexManager.useDutchStemmer = settings.stemDutch
        textIndexManager.useSwedishStemmer = settings.stemSwedish
        textIndexManager.useFinnishStemmer = settings.stemFinnish
        textIndexManager.useDanishStemmer = settings.stemDanish
        textIndexManager.useNorwegianStemmer = settings.stemNorwegian
        textIndexManager.useCzechStemmer = settings.stemCzech
        textIndexManager.usePolishStemmer = settings.stemPolish
        textIndexManager.useLatvianStemmer = settings.stemLatvian
        textIndexManager.useGreekStemmer = settings.stemGreek
        textIndexManager.useTurkishStemmer = settings.stemTurkish
        textIndexManager.useArabicStemmer = settings.stemArabic
        textIndexManager.useChineseStemmer = settings.stemChinese
        textIndexManager.useJapaneseStemmer = settings.stemJapanese
        textIndexManager.useKoreanStemmer = settings.stemKorean
        textIndexManager.useUkrainianStemmer = settings.stemUkrainian
        textIndexManager.useHungarianStemmer = settings.stemHungarian
    }
}
