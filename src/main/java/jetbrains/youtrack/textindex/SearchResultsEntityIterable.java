/*
 * Runs one text query through TextSearcherImpl.executeSearch and turns the hits into entity ids
 * with HitsEntityIterator. This class is its own converter, so it can drop ids of other types. The
 * main query and the fallbacks run inside one retried search.
 */
package jetbrains.youtrack.textindex;

import java.io.IOException;
import java.util.function.Supplier;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The entities of the hits of a text query, best first. When the query has no hits, each fallback
 * query is tried in turn, and the first one with hits gives the result.
 */
public final class SearchResultsEntityIterable extends HitsEntityIterableBase implements HitsEntityIterator.Document2EntityIdConverter {

    @NotNull
    private final Query query;
    @Nullable
    private final String entityType;
    /**
     * Each supplier is called only when every query before it gave no hits.
     */
    @NotNull
    private final Supplier<Query>[] fallbacks;

    SearchResultsEntityIterable(@NotNull TextSearcherImpl textSearcher, @NotNull Query query, int entityTypeId,
                                @Nullable String entityType, @NotNull Supplier<Query>[] fallbacks) {
        super(textSearcher, entityTypeId);
        this.query = query;
        this.entityType = entityType;
        this.fallbacks = fallbacks;
    }

    @NotNull
    @Override
    public EntityIterator getIteratorImpl(@NotNull PersistentStoreTransaction txn) {
        // optimisticGetIterator reruns the whole lambda, main query first, up to 10 times. It does
        // so only while the failure is an AlreadyClosedException, either itself or as the cause.
        return optimisticGetIterator(10, () -> textSearcher.executeSearch(indexSearcher -> {
            HitsEntityIterator result = hits(indexSearcher, query);
            // The loop stops at the first query with hits. For example, if the query has none,
            // fallback 0 gives null and is skipped, and fallback 1 finds 3 hits, then fallback 2
            // is never built.
            for (int i = 0; i < fallbacks.length && !result.hasNext(); ++i) {
                // a fallback that doesn't apply gives no query
                final Query fallback = fallbacks[i].get();
                if (fallback != null) {
                    result = hits(indexSearcher, fallback);
                }
            }
            return result;
        }));
    }

    private HitsEntityIterator hits(@NotNull IndexSearcher indexSearcher, @NotNull Query query) throws IOException {
        // This passes no sort, so hits come in score order, with no reverse and no threshold. The
        // Integer.MAX_VALUE cap is cut to the index's maxDoc.
        return new HitsEntityIterator(this, indexSearcher, query, textSearcher.getCancellingPolicy(), entityType, this,
                null, false, null, Integer.MAX_VALUE, null);
    }

    @Nullable
    @Override
    public EntityId getId(@NotNull Document doc) {
        final EntityId id = TextIndexManagerImpl.getDocumentEntityId(doc);
        // An entityTypeId of -1 keeps every id. Otherwise an id of another type becomes null, and
        // HitsEntityIterator skips it.
        return entityTypeId < 0 || id.getTypeId() == entityTypeId ? id : null;
    }
}
