// Stand-in for the host server's persistent model: attachments, lookup by id, and the switch that
// holds issue updates back.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityStoreException
import jetbrains.youtrack.api.application.ThreadFlag
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1

class XdBaseAttachment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBaseAttachment>("IssueAttachment", TransientStoreContainer)

    /** The issue the file is attached to. */
    var document by xdLink0_1(XdIssue)
}

/** The entity of the type with the id, or null when there is none. */
fun <T : XdEntity> tryFindById(entityType: XdEntityType<T>, id: EntityId): T? {
    val entity = try {
        TransientStoreContainer.store.threadSession!!.getEntity(id)
    } catch (e: EntityStoreException) {
        return null
    }
    return if (entity.type == entityType.entityType) entityType.naturalWrap(entity) else null
}

/** Set while issue changes must not count as updates. */
val issueUpdateDisabled = ThreadFlag()
