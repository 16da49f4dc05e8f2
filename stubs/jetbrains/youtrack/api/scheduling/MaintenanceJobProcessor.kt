// Stand-in for the host server's maintenance job processor: runs maintenance jobs on a thread of its own.
package jetbrains.youtrack.api.scheduling

import java.util.concurrent.Executors
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.job.priority.AbstractPriorityLocalJobProcessor

val maintenanceJobProcessor: AbstractPriorityLocalJobProcessor<LocalJob> =
    object : AbstractPriorityLocalJobProcessor<LocalJob>(
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "maintenance-jobs").apply { isDaemon = true }
        }
    ) {}
