// Stand-in for the host server's job framework: a job run by a processor of this server node.
package jetbrains.youtrack.core.job

abstract class LocalJob : AbstractJob() {
    /**
     * Run by the processor when the job ends, with the job's error or null.
     */
    var onFinished: ((Throwable?) -> Unit)? = null
}
