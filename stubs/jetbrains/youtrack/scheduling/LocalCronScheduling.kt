// Stand-in for the host server's scheduler: a task that the host runs by its cron expression.
// The stand-in runs nothing by itself; the host calls execute().
package jetbrains.youtrack.scheduling

abstract class LocalCronScheduling {
    abstract val cron: String
    abstract fun shouldSchedule(): Boolean
    abstract fun shouldExecute(): Boolean
    abstract fun execute()
}
