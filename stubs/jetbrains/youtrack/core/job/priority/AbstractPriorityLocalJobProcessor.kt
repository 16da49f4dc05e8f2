// Stand-in for the host server's job framework: runs local jobs on a thread pool, highest priority first.
package jetbrains.youtrack.core.job.priority

import java.time.Duration
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import jetbrains.youtrack.core.job.JobDelay
import jetbrains.youtrack.core.job.JobExclusionGroup
import jetbrains.youtrack.core.job.JobId
import jetbrains.youtrack.core.job.LocalJob
import kotlin.concurrent.withLock
import mu.KLogger
import mu.KotlinLogging

abstract class AbstractPriorityLocalJobProcessor<T : LocalJob>(private val jobThreadPool: ExecutorService) {

    val logger: KLogger = KotlinLogging.logger(javaClass.name)

    private class Entry<T>(val job: T, val id: JobId, val priority: JobPriority, val seq: Long, val group: JobExclusionGroup?) {
        var timer: ScheduledFuture<*>? = null
    }

    private val jobLock = ReentrantLock()
    private val noActiveJobs = jobLock.newCondition()
    // every accepted job until it has ended: queued, delayed, running or being cancelled
    private val activeJobs = HashMap<JobId, Entry<T>>()
    private val queuedJobs = PriorityQueue<Entry<T>>(compareByDescending<Entry<T>> { it.priority }.thenBy { it.seq })
    private val delayedJobs = HashSet<Entry<T>>()
    private val runningJobs = HashSet<Entry<T>>()
    private val heldGroups = HashMap<JobExclusionGroup, Entry<T>>()
    private var nextJobSeq = 0L

    @Volatile
    private var processorIsStarted = false
    private val processorStartLock = Any()

    fun submit(job: T): Boolean = accept(job, null, null)

    fun submitDelayed(job: T, delay: JobDelay): Boolean = accept(job, delay, null)

    fun submitExclusively(job: T, group: JobExclusionGroup): Boolean = accept(job, null, group)

    fun submitDelayedExclusively(job: T, delay: JobDelay, group: JobExclusionGroup): Boolean = accept(job, delay, group)

    /**
     * Drops the queued and delayed jobs and marks them and the running ones finished.
     */
    fun cancelAll() {
        val dropped = jobLock.withLock {
            val list = ArrayList<Entry<T>>(queuedJobs)
            list.addAll(delayedJobs)
            queuedJobs.clear()
            delayedJobs.clear()
            for (entry in list) {
                entry.timer?.cancel(false)
                entry.group?.let { heldGroups.remove(it) }
                entry.job.markFinished()
            }
            runningJobs.forEach { it.job.markFinished() }
            list
        }
        dropped.forEach { end(it, CancellationException("Job ${it.id} was cancelled")) }
    }

    /**
     * Waits until no job is queued, delayed or running; false when the timeout ran out first.
     */
    fun waitForAll(timeout: Duration): Boolean {
        val deadline = System.nanoTime() + timeout.toNanos()
        jobLock.withLock {
            while (activeJobs.isNotEmpty()) {
                val left = deadline - System.nanoTime()
                if (left <= 0) return false
                try {
                    noActiveJobs.awaitNanos(left)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            return true
        }
    }

    /**
     * Queued plus delayed jobs; running ones are not counted.
     */
    fun getPendingJobCount(): Int = jobLock.withLock { queuedJobs.size + delayedJobs.size }

    /**
     * Runs once, before the first job runs.
     */
    protected open fun processorStarted() {}

    private fun accept(job: T, delay: JobDelay?, group: JobExclusionGroup?): Boolean {
        val entry: Entry<T>
        jobLock.withLock {
            if (job.isFinished) return false
            val id = job.id
            if (activeJobs.containsKey(id)) return false
            if (group != null && heldGroups.containsKey(group)) return false
            entry = Entry(job, id, job.priority, nextJobSeq++, group)
            activeJobs[id] = entry
            if (group != null) heldGroups[group] = entry
            if (delay != null && delay.millis > 0) {
                delayedJobs.add(entry)
                entry.timer = delayTimer.schedule({ delayOver(entry) }, delay.millis, TimeUnit.MILLISECONDS)
                return true
            }
            queuedJobs.add(entry)
        }
        dispatch(entry)
        return true
    }

    private fun delayOver(entry: Entry<T>) {
        jobLock.withLock {
            if (!delayedJobs.remove(entry)) return
            queuedJobs.add(entry)
        }
        dispatch(entry)
    }

    // One pool task per queued job; each task runs whichever queued job is first at that moment.
    private fun dispatch(entry: Entry<T>) {
        try {
            jobThreadPool.execute { runNext() }
        } catch (e: RejectedExecutionException) {
            val dropped = jobLock.withLock {
                (if (queuedJobs.remove(entry)) entry else queuedJobs.poll())?.also { dropped ->
                    dropped.group?.let { heldGroups.remove(it) }
                    dropped.job.markFinished()
                }
            }
            if (dropped != null) {
                logger.error(e) { "Job ${dropped.id} dropped: the thread pool refused it" }
                end(dropped, e)
            }
        }
    }

    private fun runNext() {
        val entry = jobLock.withLock {
            queuedJobs.poll()?.also { entry ->
                runningJobs.add(entry)
                entry.group?.let { heldGroups.remove(it) }
            }
        } ?: return
        ensureStarted()
        var error: Throwable? = null
        try {
            if (!entry.job.isFinished) entry.job.execute()
        } catch (t: Throwable) {
            error = t
            logger.error(t) { "Job ${entry.id} failed" }
        }
        entry.job.markFinished()
        end(entry, error)
    }

    private fun end(entry: Entry<T>, error: Throwable?) {
        try {
            entry.job.onFinished?.invoke(error)
        } catch (t: Throwable) {
            logger.error(t) { "onFinished of job ${entry.id} failed" }
        }
        jobLock.withLock {
            runningJobs.remove(entry)
            activeJobs.remove(entry.id)
            if (activeJobs.isEmpty()) noActiveJobs.signalAll()
        }
    }

    private fun ensureStarted() {
        if (processorIsStarted) return
        synchronized(processorStartLock) {
            if (processorIsStarted) return
            try {
                processorStarted()
            } catch (t: Throwable) {
                logger.error(t) { "Job processor failed to start" }
            } finally {
                processorIsStarted = true
            }
        }
    }

    private companion object {
        // moves delayed jobs into the queue when their delay is over
        val delayTimer = ScheduledThreadPoolExecutor(1) { runnable ->
            Thread(runnable, "local-job-delay-timer").apply { isDaemon = true }
        }.apply { removeOnCancelPolicy = true }
    }
}
