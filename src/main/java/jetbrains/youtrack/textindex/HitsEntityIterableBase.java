package jetbrains.youtrack.textindex;

import java.io.IOException;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

import org.apache.lucene.store.AlreadyClosedException;
import org.jetbrains.annotations.NotNull;

/**
 * Base of the iterables whose entities are the hits of a text index search.
 */
public abstract class HitsEntityIterableBase extends EntityIterableBase {

    @NotNull
    protected final TextSearcherImpl textSearcher;
    /**
     * -1 when the hits are not limited to one entity type.
     */
    protected final int entityTypeId;

    protected HitsEntityIterableBase(@NotNull TextSearcherImpl textSearcher, int entityTypeId) {
        super(textSearcher.getPersistentStore());
        this.textSearcher = textSearcher;
        this.entityTypeId = entityTypeId;
    }

    /**
     * Runs the search, and runs it again, up to the given number of attempts, while the index searcher
     * turns out to be closed underneath because the index was reopened meanwhile.
     */
    protected EntityIterator optimisticGetIterator(int attempts, @NotNull Search search) {
        for (int attempt = 1; ; ++attempt) {
            try {
                return search.run();
            } catch (IOException e) {
                throw ExodusException.toExodusException(e);
            } catch (RuntimeException e) {
                // executeSearch wraps what the search throws
                if (attempt >= attempts || !(e instanceof AlreadyClosedException || e.getCause() instanceof AlreadyClosedException)) {
                    throw e;
                }
            }
        }
    }

    @FunctionalInterface
    protected interface Search {
        EntityIterator run() throws IOException;
    }
}
