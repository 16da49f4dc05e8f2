// Stand-in for the host server's job framework: job priorities, lowest first.
package jetbrains.youtrack.core.job.priority

enum class JobPriority {
    LOWEST,
    NORMAL
}
