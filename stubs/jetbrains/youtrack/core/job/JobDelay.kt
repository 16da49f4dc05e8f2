// Stand-in for the host server's job framework: how long a submitted job waits before it is queued.
package jetbrains.youtrack.core.job

class JobDelay private constructor(val millis: Long) {
    companion object {
        fun inMillis(ms: Long): JobDelay = JobDelay(ms)
    }
}
