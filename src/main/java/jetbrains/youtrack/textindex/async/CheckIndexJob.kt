package jetbrains.youtrack.textindex.async

import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.textindex.TextIndexManagerImpl

/**
 * Runs Lucene's check of the index. Constructing the job queues it.
 */
class CheckIndexJob(private val manager: TextIndexManagerImpl) : LocalJob() {
    init {
        manager.submit(this)
    }

    override fun execute() {
        manager.checkIndexImpl()
    }
}
