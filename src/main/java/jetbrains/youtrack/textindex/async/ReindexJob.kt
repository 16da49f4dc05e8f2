package jetbrains.youtrack.textindex.async

import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.textindex.TextIndexManagerBase

/**
 * Clears the index and queues every document of the indexed types again. Constructing the job
 * queues it.
 */
class ReindexJob(private val manager: TextIndexManagerBase) : LocalJob() {
    init {
        manager.submit(this)
    }

    override fun execute() {
        manager.clearIndex()
        manager.persistentStore.executeInReadonlyTransaction { txn ->
            for (entityType in manager.metaData.indexedEntityTypes) {
                for (entity in txn.getAll(entityType)) {
                    manager.indexDocument(entity.id, QueueNotIndexedDocumentsJob.getTextUpdated(entity))
                }
            }
        }
    }
}
