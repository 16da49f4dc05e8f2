/*
 * Keeps one stored TextIndexSettings entity and the textIndexManager bean's twenty per-language
 * stemmer flags in step. getOrCreateSettings takes the first stored settings entity or constructs
 * a new one. It copies the stored flags into the manager only when an entity already existed. On
 * every call it then installs a markup-stripping function on the textIndexMetaData bean and marks
 * five Issue fields as ignored for similarity. initSettings copies the flags from manager to
 * entity, initTextIndexManager copies them back, and initTextIndexManagerAndReindex loads the
 * flags before reindexing so the rebuilt index uses them.
 */
package jetbrains.youtrack.textindex.settings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.maintenance.TextIndexSettingsImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.service.MarkupRenderFactory
import jetbrains.youtrack.textindex.TextIndexManagerImpl
import jetbrains.youtrack.textindex.TextIndexSettingsFactory
import jetbrains.youtrack.textindex.api.TextIndexManager
import jetbrains.youtrack.textindex.api.TextIndexMetaData

public class TextIndexSettingsFactoryImpl : TextIndexSettingsFactory {

  /**
   * Callers always get an entity back. The metadata and similarity setup below runs on every call,
   * whichever branch is taken, and replaces any function installed earlier.
   */
  override fun getOrCreateSettings(): Entity {
    var result = QueryOperations.getFirst(QueryOperations.queryGetAll("TextIndexSettings"))
    if (EntityOperations.equals(result, null)) {
      // A freshly constructed entity is not read into the manager, so the manager keeps whatever
      // flag values it already holds.
      result = TextIndexSettingsImpl.constructor()
    } else {
      // Flags are copied from the stored entity into the manager. Any stemmer property that reads
      // as null fails the non-null assertion in initTextIndexManager.
      initTextIndexManager(result)
    }

    val textIndexMetaData = ServiceLocator.getBean("textIndexMetaData") as TextIndexMetaData
    textIndexMetaData.setRemoveWikiFunction(object : TextIndexMetaData.RemoveWikiFunction {
      override fun removeWiki(entity: Entity, source: String): String {
        // Both beans are looked up per call, so the builder is created anew for each entity and
        // source string.
        val builder = (ServiceLocator.getBean("markupRenderFactory") as MarkupRenderFactory).createBuilder()
        // The comparison with true also handles null or non-Boolean values. For example, a missing
        // "usesMarkdown" property takes the else branch, and markup is removed without markdown
        // mode.
        return if (true == entity.getProperty("usesMarkdown")) {
          builder.markdown(true).removeMarkup(source)
        } else {
          builder.removeMarkup(source)
        }
      }
    })

    // These five Issue fields, from "issue id" to "work items", are excluded when the manager
    // computes similarity.
    manager.setSimilarityIgnoredField("Issue", "issue id")
    manager.setSimilarityIgnoredField("Issue", "attachments")
    manager.setSimilarityIgnoredField("Issue", "comments")
    manager.setSimilarityIgnoredField("Issue", "fields")
    manager.setSimilarityIgnoredField("Issue", "work items")

    return result
  }

  /**
   * Writes each manager stemmer flag onto the entity under its "stem<Language>" property. This is
   * the reverse of initTextIndexManager, and both must list the same twenty languages with
   * matching names.
   */
  fun initSettings(settings: Entity) {
    PrimitiveAssociationSemantics.set(settings, "stemRussian", manager.useRussianStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemGerman", manager.useGermanStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemFrench", manager.useFrenchStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemSpanish", manager.useSpanishStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemItalian", manager.useItalianStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemPortuguese", manager.usePortugueseStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemDutch", manager.useDutchStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemSwedish", manager.useSwedishStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemFinnish", manager.useFinnishStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemDanish", manager.useDanishStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemNorwegian", manager.useNorwegianStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemCzech", manager.useCzechStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemPolish", manager.usePolishStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemLatvian", manager.useLatvianStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemGreek", manager.useGreekStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemTurkish", manager.useTurkishStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemArabic", manager.useArabicStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemChinese", manager.useChineseStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemJapanese", manager.useJapaneseStemmer, Boolean::class.java)
    PrimitiveAssociationSemantics.set(settings, "stemKorean", manager.useKoreanStemmer, Boolean::class.java)
  }

  fun initTextIndexManager(settings: Entity) {
    // The non-null assertion makes a missing or null property throw a NullPointerException. Flags
    // assigned before the failing one stay changed in the manager.
    manager.useRussianStemmer = PrimitiveAssociationSemantics.get(settings, "stemRussian", Boolean::class.java, null)!! as Boolean
    manager.useGermanStemmer = PrimitiveAssociationSemantics.get(settings, "stemGerman", Boolean::class.java, null)!! as Boolean
    manager.useFrenchStemmer = PrimitiveAssociationSemantics.get(settings, "stemFrench", Boolean::class.java, null)!! as Boolean
    manager.useSpanishStemmer = PrimitiveAssociationSemantics.get(settings, "stemSpanish", Boolean::class.java, null)!! as Boolean
    manager.useItalianStemmer = PrimitiveAssociationSemantics.get(settings, "stemItalian", Boolean::class.java, null)!! as Boolean
    manager.usePortugueseStemmer = PrimitiveAssociationSemantics.get(settings, "stemPortuguese", Boolean::class.java, null)!! as Boolean
    manager.useDutchStemmer = PrimitiveAssociationSemantics.get(settings, "stemDutch", Boolean::class.java, null)!! as Boolean
    manager.useSwedishStemmer = PrimitiveAssociationSemantics.get(settings, "stemSwedish", Boolean::class.java, null)!! as Boolean
    manager.useFinnishStemmer = PrimitiveAssociationSemantics.get(settings, "stemFinnish", Boolean::class.java, null)!! as Boolean
    manager.useDanishStemmer = PrimitiveAssociationSemantics.get(settings, "stemDanish", Boolean::class.java, null)!! as Boolean
    manager.useNorwegianStemmer = PrimitiveAssociationSemantics.get(settings, "stemNorwegian", Boolean::class.java, null)!! as Boolean
    manager.useCzechStemmer = PrimitiveAssociationSemantics.get(settings, "stemCzech", Boolean::class.java, null)!! as Boolean
    manager.usePolishStemmer = PrimitiveAssociationSemantics.get(settings, "stemPolish", Boolean::class.java, null)!! as Boolean
    manager.useLatvianStemmer = PrimitiveAssociationSemantics.get(settings, "stemLatvian", Boolean::class.java, null)!! as Boolean
    manager.useGreekStemmer = PrimitiveAssociationSemantics.get(settings, "stemGreek", Boolean::class.java, null)!! as Boolean
    manager.useTurkishStemmer = PrimitiveAssociationSemantics.get(settings, "stemTurkish", Boolean::class.java, null)!! as Boolean
    manager.useArabicStemmer = PrimitiveAssociationSemantics.get(settings, "stemArabic", Boolean::class.java, null)!! as Boolean
    manager.useChineseStemmer = PrimitiveAssociationSemantics.get(settings, "stemChinese", Boolean::class.java, null)!! as Boolean
    manager.useJapaneseStemmer = PrimitiveAssociationSemantics.get(settings, "stemJapanese", Boolean::class.java, null)!! as Boolean
    manager.useKoreanStemmer = PrimitiveAssociationSemantics.get(settings, "stemKorean", Boolean::class.java, null)!! as Boolean
  }

  /**
   * A custom getter is used, so the bean is fetched from ServiceLocator on every access rather
   * than cached in a field.
   */
  val manager: TextIndexManager
    get() = ServiceLocator.getBean("textIndexManager") as TextIndexManager

  /**
   * Loading the flags first matters because reindex then builds the index with the new stemmer
   * choices. The cast fails with a ClassCastException if the bean is not a TextIndexManagerImpl.
   */
  fun initTextIndexManagerAndReindex(settings: Entity) {
    initTextIndexManager(settings)
    (manager as TextIndexManagerImpl).reindex()
  }


}
