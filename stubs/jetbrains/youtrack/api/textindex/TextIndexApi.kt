// Stand-in for the host server's text index API, which the host hands to this module: the
// interfaces that the module implements or is given, with the members the module uses.
package jetbrains.youtrack.api.textindex

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery

interface TextIndexManager {
    val storeSize: Long
    val updatedTs: Long
    val suspended: Boolean
    fun incUpdatedTs(): Long
    fun reindex()
    fun pendingDocs(): Int
    fun suspendIndexing()
    fun resumeIndexing()
    fun prepareBackup()
    fun finishBackup()
    fun setSimilarityIgnoredField(entityType: String, field: String)

    var useRussianStemmer: Boolean
    var useGermanStemmer: Boolean
    var useFrenchStemmer: Boolean
    var useSpanishStemmer: Boolean
    var usePortugueseStemmer: Boolean
    var useItalianStemmer: Boolean
    var useDutchStemmer: Boolean
    var useFinnishStemmer: Boolean
    var useSwedishStemmer: Boolean
    var useNorwegianStemmer: Boolean
    var useDanishStemmer: Boolean
    var usePolishStemmer: Boolean
    var useCzechStemmer: Boolean
    var useGreekStemmer: Boolean
    var useLatvianStemmer: Boolean
    var useArabicStemmer: Boolean
    var useUkrainianStemmer: Boolean
    var useHungarianStemmer: Boolean
    var useTurkishStemmer: Boolean
    var useChineseStemmer: Boolean
    var useJapaneseStemmer: Boolean
    var useKoreanStemmer: Boolean
}

interface TextIndexMetaData {
    val indexedEntityTypes: Set<String>
    val versionLabel: String
    var syntaxParser: SyntaxParser

    fun getEntityMetaData(entityType: String): TextIndexEntityMetaData?

    interface SyntaxParser {
        fun removeMarkup(entity: Entity, fieldName: String, text: String): String
        fun extractCode(entity: Entity, fieldName: String, text: String): List<String>
    }
}

interface TextIndexEntityMetaData {
    val entityType: String
    val fieldNames: Array<String>
    fun getFieldTextExtractor(fieldName: String): FieldTextExtractor?
}

interface FieldTextExtractor {
    val hasMarkup: Boolean
    val isTitleField: Boolean
    fun getText(entity: Entity): String
}

interface DocumentBooster {
    fun getBoost(entity: Entity): Float

    companion object {
        val TRIVIAL: DocumentBooster = object : DocumentBooster {
            override fun getBoost(entity: Entity) = 1f
        }
    }
}

interface TextSearcher {
    fun searchFor(queryString: String?, entityType: String?): Iterable<Entity>
    fun searchFor(queryString: String?, entityType: String?, field: String): Iterable<Entity>
    fun matchesQuery(entity: Entity, queryString: String): Boolean
    fun matchesQuery(entity: Entity, queryString: String, field: String): Boolean
}

interface TextSearchProvider {
    fun <T : XdEntity> search(instance: XdQuery<T>?, entityType: XdEntityType<T>, query: String?, field: String?): XdQuery<T>
}
