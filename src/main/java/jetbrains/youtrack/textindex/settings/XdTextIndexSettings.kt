/*
 * Defines a stored settings entity with one boolean stemming flag per language, kept under the
 * "TextIndexSettings" type in TransientStoreContainer. The factory sets the defaults for a new
 * entity. init() calls flush() and then passes textIndexSettings to the factory, which sets up the
 * text index manager and reindexes.
 */
package jetbrains.youtrack.textindex.settings

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.textindex.api.textIndexSettings
import jetbrains.youtrack.textindex.textIndexSettingsFactory
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp

class XdTextIndexSettings(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdTextIndexSettings>(
        "TextIndexSettings"
        , TransientStoreContainer
    ) {
        /**
         * The order matters: flush() runs before the factory reads textIndexSettings, so the
         * reindex does not start ahead of the flush.
         */
        fun init() {
            flush()
            textIndexSettingsFactory.initTextIndexManagerAndReindex(textIndexSettings)
        }
    }

    // Fills in default values when a new settings entity is created
    override fun constructor() {
        textIndexSettingsFactory.initSettings(this)
    }


    /**
     * Each flag is a separate persisted boolean property. They are set independently, and any
     * number of languages can be on at once.
     */
    var stemRussian by xdBooleanProp()
    var stemGerman by xdBooleanProp()
    var stemFrench by xdBooleanProp()
    var stemSpanish by xdBooleanProp()
    var stemItalian by xdBooleanProp()
    var stemPortuguese by xdBooleanProp()
    var stemDutch by xdBooleanProp()
    var stemSwedish by xdBooleanProp()
    var stemFinnish by xdBooleanProp()
    var stemDanish by xdBooleanProp()
    var stemNorwegian by xdBooleanProp()
    var stemCzech by xdBooleanProp()
    var stemPolish by xdBooleanProp()
    var stemLatvian by xdBooleanProp()
    var stemGreek by xdBooleanProp()
    var stemTurkish by xdBooleanProp()
    var stemArabic by xdBooleanProp()
    var stemChinese by xdBooleanProp()
    var stemJapanese by xdBooleanProp()
    var stemKorean by xdBooleanProp()
    var stemUkrainian by xdBooleanProp()
    var stemHungarian by xdBooleanProp()
}
