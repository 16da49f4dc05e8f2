// Stand-in for the host server's job framework: the base class of every job.
package jetbrains.youtrack.core.job;

import java.util.concurrent.atomic.AtomicLong;

import jetbrains.youtrack.core.job.priority.JobPriority;

public abstract class AbstractJob {
    private static final AtomicLong instanceCounter = new AtomicLong();

    private final JobId id = new JobId(getClass().getName() + "#" + instanceCounter.incrementAndGet());
    private volatile boolean finished;

    public AbstractJob() {
    }

    /**
     * By default each job instance has an id of its own.
     */
    public JobId getId() {
        return id;
    }

    public JobPriority getPriority() {
        return JobPriority.NORMAL;
    }

    public abstract void execute();

    /**
     * True once the job has ended or was cancelled.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Called by the job processor when the job ends or is cancelled.
     */
    public void markFinished() {
        finished = true;
    }
}
