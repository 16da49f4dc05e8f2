package jetbrains.youtrack.textindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.EntityIteratorBase;
import jetbrains.exodus.vfs.IOCancellingPolicy;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Iterates the entities of the hits of a query, best first. The search runs in the constructor,
 * while the caller holds the index searcher.
 */
public class HitsEntityIterator extends EntityIteratorBase {

    /**
     * Documents whose boost is 0 are kept out of the index, rather than scored down at search time.
     */
    static final boolean STATIC_BOOST = true;

    private final List<EntityId> ids = new ArrayList<>();
    private int next = 0;

    /**
     * @param entityType hits of other types are left out; null keeps every type
     * @param sort       the order of hits; null orders them by score
     * @param reverse    whether the hits come in reverse order
     * @param threshold  hits scoring below it are left out; null keeps every hit
     * @param maxResults at most this many hits are looked at
     * @param scoreMap   gets the score of each returned entity, when not null
     */
    public HitsEntityIterator(@NotNull EntityIterableBase iterable, @NotNull IndexSearcher searcher, @NotNull Query query,
                              @NotNull IOCancellingPolicy cancellingPolicy, @Nullable String entityType,
                              @NotNull Document2EntityIdConverter converter, @Nullable Sort sort, boolean reverse,
                              @Nullable Float threshold, int maxResults, @Nullable Map<EntityId, Float> scoreMap) throws IOException {
        super(iterable);
        final Query filtered = TextSearchUtils.filterByEntityType(query, entityType);
        // a collector allocates room for all it may return, so it asks for no more than there are documents
        final int limit = Math.max(1, Math.min(maxResults, searcher.getIndexReader().maxDoc()));
        final TopDocs topDocs = sort == null ? searcher.search(filtered, limit) : searcher.search(filtered, limit, sort, true);
        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
            if (cancellingPolicy.needToCancel()) {
                cancellingPolicy.doCancel();
            }
            if (threshold != null && scoreDoc.score < threshold) {
                continue;
            }
            final Document doc = searcher.doc(scoreDoc.doc, TextIndexManagerImpl.ENTITY_ID_FIELD_SET);
            // only entity documents carry an id
            if (doc.getFields().isEmpty()) {
                continue;
            }
            final EntityId id = converter.getId(doc);
            if (id != null) {
                ids.add(id);
                if (scoreMap != null) {
                    scoreMap.put(id, scoreDoc.score);
                }
            }
        }
        if (reverse) {
            Collections.reverse(ids);
        }
    }

    @Override
    protected boolean hasNextImpl() {
        return next < ids.size();
    }

    @Override
    @Nullable
    protected EntityId nextIdImpl() {
        return ids.get(next++);
    }

    public interface Document2EntityIdConverter {
        @Nullable
        EntityId getId(@NotNull Document doc);
    }
}
