/*
 * Builds one IOCancellingPolicy in the constructor and returns that same instance on every
 * getPolicy call. Each check reads the manager's isFinished field and the current thread's
 * interrupt flag.
 */
package jetbrains.youtrack.textindex;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.vfs.IOCancellingPolicy;
import jetbrains.exodus.vfs.IOCancellingPolicyProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Searches stop once the text index manager is finishing, or when their thread is interrupted.
 */
public class CancellingPolicyProvider implements IOCancellingPolicyProvider {

    @NotNull
    private final IOCancellingPolicy policy;

    public CancellingPolicyProvider(@NotNull TextIndexManagerImpl textIndexManager) {
        policy = new IOCancellingPolicy() {
            @Override
            public boolean needToCancel() {
                // Thread.isInterrupted only reads the flag and leaves it set, unlike
                // Thread.interrupted.
                return textIndexManager.isFinished || Thread.currentThread().isInterrupted();
            }

            @Override
            public void doCancel() {
                // Cancelling throws instead of returning. When HitsEntityIterator checks the
                // policy inside its hit loop, the exception leaves the constructor, so no partial
                // iterator is built.
                throw new ExodusException("Text search is cancelled");
            }
        };
    }

    @NotNull
    @Override
    public IOCancellingPolicy getPolicy() {
        return policy;
    }
}
