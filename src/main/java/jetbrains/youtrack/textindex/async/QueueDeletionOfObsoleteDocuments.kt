package jetbrains.youtrack.textindex.async

import jetbrains.youtrack.core.job.JobDelay
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.textindex.TextIndexManagerBase

/**
 * Queues the deletion of index documents whose entities are gone from the store. When the poll
 * setting asks for it, it runs again after that period; [run] counts the runs.
 */
class QueueDeletionOfObsoleteDocuments(private val manager: TextIndexManagerBase, private val run: Int) : LocalJob() {

    override fun execute() {
        manager.persistentStore.executeInReadonlyTransaction { manager.queueDeletionOfObsoleteDocuments(it) }
        val period = manager.pollDeletedDocsEach
        if (period > 0) {
            manager.submitDelayed(QueueDeletionOfObsoleteDocuments(manager, run + 1), JobDelay.inMillis(period))
        }
    }
}
