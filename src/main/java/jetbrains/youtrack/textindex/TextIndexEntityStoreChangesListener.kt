package jetbrains.youtrack.textindex

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.youtrack.api.textindex.TextIndexMetaData
import jetbrains.youtrack.textindex.TextIndexManagerBase.TEXT_UPDATED_PROP

/**
 * Passes store changes to the text index: an entity of an indexed type whose indexed text may have
 * changed gets a new textUpdated stamp in the same flush and is queued for indexing after it; a
 * removed one is queued for deletion. A textUpdated set by someone else is kept and queued.
 */
class TextIndexEntityStoreChangesListener(
    private val metaData: TextIndexMetaData,
    private val manager: TextIndexManagerImpl
) : TransientStoreSessionListener {

    override fun beforeFlush(session: TransientStoreSession, changes: Set<TransientEntityChange>) {
        for (change in changes) {
            if (isTextChange(change) && TEXT_UPDATED_PROP !in change.changedProperties) {
                change.entity.setProperty(TEXT_UPDATED_PROP, manager.incUpdatedTs())
            }
        }
    }

    override fun flushed(session: TransientStoreSession, changes: Set<TransientEntityChange>) {
        for (change in changes) {
            if (change.changeType == EntityChangeType.REMOVE) {
                if (change.entity.type in metaData.indexedEntityTypes) {
                    manager.deleteDocument(change.entity.id)
                }
            } else if (isTextChange(change)) {
                manager.indexDocument(change.entity.id, change.entity.getProperty(TEXT_UPDATED_PROP) as Long)
            }
        }
    }

    private fun isTextChange(change: TransientEntityChange): Boolean {
        if (change.changeType == EntityChangeType.REMOVE) return false
        val entityMetaData = metaData.getEntityMetaData(change.entity.type) ?: return false
        return change.changeType == EntityChangeType.ADD || TEXT_UPDATED_PROP in change.changedProperties ||
                entityMetaData.fieldNames.any { it in change.changedProperties || it in change.changedLinks }
    }
}
