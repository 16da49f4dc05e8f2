/*
 * Wraps another job so that it runs only while the application is RUNNING, inside a read-only
 * transaction and under a temporary server principal; in any other state, execute returns without
 * running it.
 */
package jetbrains.youtrack.textindex.settings

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.job.AbstractJob
import jetbrains.youtrack.core.job.JobId
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.job.priority.JobPriority
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.spring.runtime.ServiceLocator

class TransactionalTextIndexJob(private val decorated: AbstractJob) : LocalJob() {
    // Taken from the decorated job once, at construction
    private val jobId: JobId = decorated.id
    private val jobPriority: JobPriority = decorated.priority

    override fun getId(): JobId {
        return jobId
    }

    override fun getPriority(): JobPriority {
        return jobPriority
    }

    override fun execute() {
        // The enum state is compared by reference. In any other state the call does nothing, and
        // nothing here reschedules the skipped job.
        if (ApplicationState.RUNNING === applicationStateHolder.get()) {
            transactionalReadonly {
                val user = ServiceLocator.getBean("textIndexUser") as XdUser
                try {
                    principalManager.setTemporaryServerPrincipal(user)
                    decorated.execute()
                } finally {
                    principalManager.unsetTemporaryServerPrincipal()
                }
            }
        }
    }
}
