// Stand-in for the host server's article entity: a plain entity wrapper.
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdArticle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdArticle>("Article", TransientStoreContainer) {
        val summaryFieldName = "summary"
        val descriptionFieldName = "description"
    }

    var summary by xdStringProp()
    var description by xdStringProp()

    /** Set by the host whenever the article changes. */
    var updated by xdLongProp()

    override fun constructor() {
        updated = System.currentTimeMillis()
    }
}
