package jetbrains.youtrack.textindex.async

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.job.JobDelay
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.textindex.TextIndexManagerBase
import jetbrains.youtrack.textindex.TextIndexManagerBase.TEXT_UPDATED_PROP
import mu.KLogging

/**
 * Queues every document whose textUpdated is newer than the last one committed to the index. When
 * the poll setting asks for it, it runs again after that period; [run] counts the runs.
 */
class QueueNotIndexedDocumentsJob(private val manager: TextIndexManagerBase, private val run: Int) : LocalJob() {

    override fun execute() {
        val lastIndexed = manager.lastTextIndexUpdated
        var queued = 0
        manager.persistentStore.executeInReadonlyTransaction { txn ->
            for (entityType in manager.metaData.indexedEntityTypes) {
                // newest first, up to the first one already indexed
                for (entity in txn.findWithPropSortedByValue(entityType, TEXT_UPDATED_PROP).reverse()) {
                    val textUpdated = getTextUpdated(entity)
                    if (textUpdated <= lastIndexed) break
                    manager.indexDocument(entity.id, textUpdated)
                    ++queued
                }
            }
        }
        logger.info { "Queued $queued not indexed documents, run $run" }
        val period = manager.pollNewDocsEach
        if (period > 0) {
            manager.submitDelayed(QueueNotIndexedDocumentsJob(manager, run + 1), JobDelay.inMillis(period))
        }
    }

    companion object : KLogging() {
        /**
         * 0 for an entity that was never stamped.
         */
        fun getTextUpdated(entity: Entity): Long = entity.getProperty(TEXT_UPDATED_PROP) as Long? ?: 0L
    }
}
