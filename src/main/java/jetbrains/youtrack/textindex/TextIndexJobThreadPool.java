package jetbrains.youtrack.textindex;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * The thread the text index manager runs its jobs on. There is one, so a job that waits for the
 * queue to drain never runs beside the batch that drains it.
 */
@Component
public class TextIndexJobThreadPool extends ThreadPoolExecutor {

    public TextIndexJobThreadPool() {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
            final Thread thread = new Thread(runnable, "TextIndexJobThreadPool");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    @PreDestroy
    public void shutdown() {
        super.shutdown();
    }
}
