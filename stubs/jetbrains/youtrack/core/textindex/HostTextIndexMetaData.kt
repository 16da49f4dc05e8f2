// Stand-in for the host server's text index metadata and document booster, the beans
// "textIndexMetaData" and "issueScoreBooster" that it hands to the module: issues are indexed by
// summary (the title), description and the text of their comments, articles by summary and
// description; descriptions and comments hold markup.
package jetbrains.youtrack.core.textindex

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.textindex.DocumentBooster
import jetbrains.youtrack.api.textindex.FieldTextExtractor
import jetbrains.youtrack.api.textindex.TextIndexEntityMetaData
import jetbrains.youtrack.api.textindex.TextIndexMetaData

class HostTextIndexMetaData : TextIndexMetaData {
    private val entities = listOf(
        EntityMetaData("Issue", field("summary", title = true), field("description"),
            Field("comments", true, false) { issue -> issue.getLinks("comments").joinToString("\n") { it.getProperty("text") as String? ?: "" } }),
        EntityMetaData("Article", field("summary", title = true), field("description"))
    ).associateBy { it.entityType }

    override val indexedEntityTypes = entities.keys
    override val versionLabel = "1.0"

    /** Installed by the module's text index settings. */
    override lateinit var syntaxParser: TextIndexMetaData.SyntaxParser

    override fun getEntityMetaData(entityType: String): TextIndexEntityMetaData? = entities[entityType]

    private fun field(name: String, title: Boolean = false) = Field(name, !title, title) { it.getProperty(name) as String? ?: "" }

    private class Field(val name: String, override val hasMarkup: Boolean, override val isTitleField: Boolean, val text: (Entity) -> String) : FieldTextExtractor {
        override fun getText(entity: Entity) = text(entity)
    }

    private class EntityMetaData(override val entityType: String, vararg val fields: Field) : TextIndexEntityMetaData {
        override val fieldNames = fields.map { it.name }.toTypedArray()
        override fun getFieldTextExtractor(fieldName: String) = fields.firstOrNull { it.name == fieldName }
    }
}

class IssueScoreBooster : DocumentBooster {
    override fun getBoost(entity: Entity) = 1f
}
