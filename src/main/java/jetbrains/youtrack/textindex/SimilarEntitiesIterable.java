/*
 * Shared base for "find similar" entity iterables backed by the Lucene text index. getIteratorImpl
 * makes sure the thread has the right bean container and a transient session, creating a read-only
 * one over the given transaction when needed, and then calls the subclass's doGetIterator.
 * Subclasses build their query with createSimilarQuery, which joins a per-field MoreLikeThis query
 * and, optionally, phrase queries over the entire-document fields. Tuning values come from system
 * properties. Results are never cached and not sorted by id, and getId turns hit documents into
 * entity ids of the configured type.
 */
package jetbrains.youtrack.textindex;

import com.jetbrains.teamsys.dnq.database.ReadOnlyTransientSession;
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.youtrack.spring.controller.BeanContainer;
import jetbrains.youtrack.spring.controller.WebLocalScope;
import jetbrains.youtrack.textindex.analysis.GenericAnalyzer;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queries.mlt.MoreLikeThis;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimilarEntitiesIterable extends HitsEntityIterableBase implements HitsEntityIterator.Document2EntityIdConverter {

    @NonNls
    private static final String MIN_TERM_FREQ_PROP = "jetbrains.youtrack.textindex.similarity.minTermFreq";
    /**
     * Each MoreLikeThis tunable is read here at class load, and moreLikeThis reads the same
     * property again on every call with this value as the default, so a later change to the
     * property is picked up.
     */
    private static final int MIN_TERM_FREQ_VALUE = Integer.getInteger(MIN_TERM_FREQ_PROP, 1);

    @NonNls
    private static final String MIN_DOC_FREQ_PROP = "jetbrains.youtrack.textindex.similarity.minDocFreq";
    private static final int MIN_DOC_FREQ_VALUE = Integer.getInteger(MIN_DOC_FREQ_PROP, 1);

    @NonNls
    private static final String MAX_DOC_FREQ_PCT_PROP = "jetbrains.youtrack.textindex.similarity.maxDocFreqPct";
    private static final int MAX_DOC_FREQ_PCT_VALUE = Integer.getInteger(MAX_DOC_FREQ_PCT_PROP, 20);

    @NonNls
    private static final String MAX_QUERY_TERMS_PROP = "jetbrains.youtrack.textindex.similarity.maxQueryTerms";
    private static final int MAX_QUERY_TERMS_VALUE = Integer.getInteger(MAX_QUERY_TERMS_PROP, 100);

    @NonNls
    private static final String MAX_QUERY_PHRASES_PROP = "jetbrains.youtrack.textindex.similarity.maxQueryPhrases";
    /**
     * Unlike the MoreLikeThis tunables, this value is read only at class load.
     */
    private static final int MAX_QUERY_PHRASES_VALUE = Integer.getInteger(MAX_QUERY_PHRASES_PROP, 25);

    @NonNls
    private static final String MIN_FIELD_LENGTH_PROP = "jetbrains.youtrack.textindex.similarity.minFieldLength";
    private static final int MIN_FIELD_LENGTH_VALUE = Integer.getInteger(MIN_FIELD_LENGTH_PROP, 1);

    @NonNls
    protected static final String MAX_RESULTS_PROP = "jetbrains.youtrack.textindex.similarity.maxResults";
    /**
     * Read only at class load; passed by subclasses as the hit limit for HitsEntityIterator.
     */
    protected static final int MAX_RESULTS = Integer.getInteger(MAX_RESULTS_PROP, 200);

    @Nullable
    protected final Float threshold;

    @NotNull
    protected final BeanContainer beanContainer;

    @NotNull
    protected final String targetEntityTypeName;

    @Nullable
    protected final Map<EntityId, Float> entityIdScoreMap;

    public SimilarEntitiesIterable(@NotNull TextSearcherImpl textSearcher, int entityTypeId, @NotNull String targetEntityType, @Nullable Float threshold, @NotNull BeanContainer beanContainer, @Nullable Map<EntityId, Float> entityIdScoreMap) {
        super(textSearcher, entityTypeId);
        this.targetEntityTypeName = targetEntityType;
        this.entityIdScoreMap = entityIdScoreMap;
        this.threshold = threshold;
        this.beanContainer = beanContainer;
    }

    @Override
    public final boolean isSortedById() {
        return false;
    }

    @Override
    public final boolean canBeCached() {
        return false;
    }

    @Override
    @NotNull
    public final EntityIterator getIteratorImpl(@NotNull PersistentStoreTransaction txn) {
        // Fails fast if the thread is bound to a different bean container. When none is bound,
        // this one is installed and removed in the outer finally; a container the caller had
        // already bound is left in place.
        final TransientEntityStore transientStore = textSearcher.getTransientStore();
        TransientStoreSession session = transientStore.getThreadSession();
        BeanContainer oldContainer = WebLocalScope.Companion.getContainerDontCreate();
        if (oldContainer != null && !oldContainer.equals(beanContainer)) {
            throw new IllegalStateException("Bean container cannot be replaced in thread");
        }

        try {
            if (oldContainer == null) {
                WebLocalScope.setLocalBeanContainer(beanContainer);
            }
            // Without a thread session, a read-only session is created over the given persistent
            // transaction and registered with the store. The inner finally aborts it when
            // doGetIterator returns or throws, so it does not outlive this call.
            if (session == null) {
                TransientEntityStoreImpl transientEntityStoreImpl = (TransientEntityStoreImpl) transientStore;
                session = new ReadOnlyTransientSession(transientEntityStoreImpl, txn);
                transientEntityStoreImpl.registerStoreSession(session);
                try {
                    return doGetIterator(session);
                } finally {
                    session.abort();
                }
            }
            return doGetIterator(session);
        } finally {
            if (oldContainer == null)
                WebLocalScope.removeLocalBeanContainer();
        }

    }

    protected abstract EntityIterator doGetIterator(TransientStoreSession session);

    @Nullable
    @Override
    public EntityId getId(@NotNull Document doc) {
        // Returns the document's entity id only when its type id equals entityTypeId; documents of
        // any other type give null.
        final EntityId nextId = TextIndexManagerImpl.getDocumentEntityId(doc);
        return nextId.getTypeId() == entityTypeId ? nextId : null;
    }

    /**
     * Configures MoreLikeThis with the analyzer, its stop words and the frequency limits. The
     * maximum document frequency is a percentage of the live document count, never below 1000.
     * Example: 50,000 documents at 20% gives 10,000, while 2,000 documents gives 400, which is
     * raised to 1000.
     */
    private static MoreLikeThis moreLikeThis(@NotNull IndexSearcher indexSearcher,
                                             @NotNull GenericAnalyzer analyzer) {
        final IndexReader indexReader = indexSearcher.getIndexReader();
        final int numDocs = indexReader.numDocs();
        final MoreLikeThis moreLikeThis = new MoreLikeThis(indexReader);
        moreLikeThis.setAnalyzer(analyzer);
        moreLikeThis.setStopWords(analyzer.getStopwordSet());
        moreLikeThis.setMinTermFreq(Integer.getInteger(MIN_TERM_FREQ_PROP, MIN_TERM_FREQ_VALUE));
        moreLikeThis.setMinDocFreq(Integer.getInteger(MIN_DOC_FREQ_PROP, MIN_DOC_FREQ_VALUE));
        moreLikeThis.setMaxDocFreq(Math.max(1000, Integer.getInteger(MAX_DOC_FREQ_PCT_PROP, MAX_DOC_FREQ_PCT_VALUE) * numDocs / 100));
        moreLikeThis.setMaxQueryTerms(Integer.getInteger(MAX_QUERY_TERMS_PROP, MAX_QUERY_TERMS_VALUE));
        return moreLikeThis;
    }

    @Nullable
    private static Query moreLikeThisQuery(@NotNull String fieldText, @NotNull String fieldName,
                                           @NotNull IndexSearcher indexSearcher,
                                           @NotNull GenericAnalyzer analyzer) throws IOException {
        // The field must yield at least minFieldLength tokens, or null is returned and no clause
        // is built. With the default of 1, text that the analyzer reduces to no tokens is skipped.
        final TokenStream tokenStream = TextSearchUtils.tokenStream(analyzer, fieldName, fieldText);
        final int minFieldLength = Integer.getInteger(MIN_FIELD_LENGTH_PROP, MIN_FIELD_LENGTH_VALUE);
        for (int i = 0; i < minFieldLength; ++i) {
            if (!tokenStream.incrementToken()) {
                return null;
            }
        }
        final MoreLikeThis moreLikeThis = moreLikeThis(indexSearcher, analyzer);
        // Restricting the field names to the one field makes the like call pick terms from that
        // field only.
        moreLikeThis.setFieldNames(new String[]{fieldName});
        return moreLikeThis.like(fieldName, new StringReader(fieldText));
    }

    private static String buildPairPhrases(@NotNull String title) {
        // Splits on single spaces into at most MAX_QUERY_PHRASES_VALUE pieces, with the last piece
        // keeping the rest, and writes each adjacent pair as a quoted phrase. Example: "a b c"
        // gives "\"a b\" \"b c\" ", and a single word gives an empty string.
        final String[] words = title.split(" ", MAX_QUERY_PHRASES_VALUE);
        final StringBuilder result = new StringBuilder();
        for (int i = 1; i < words.length; ++i) {
            result.append('"').
                    append(words[i - 1]).
                    append(' ').
                    append(words[i]).
                    append("\" ");
        }
        return result.toString();
    }

    /**
     * Either side may be null. Each call wraps two queries in a new two-clause SHOULD query, so
     * repeated joins build a left-deep tree rather than one flat query.
     */
    private static Query join(Query one, Query two) {
        if (one == null) return two;
        if (two == null) return one;
        final BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
        queryBuilder.add(one, BooleanClause.Occur.SHOULD);
        queryBuilder.add(two, BooleanClause.Occur.SHOULD);
        return queryBuilder.build();
    }

    @Nullable
    protected static Query createSimilarQuery(IndexSearcher indexSearcher, GenericAnalyzer analyzer, Query query, String fieldName, String fieldText, boolean searchEntireDocument) throws IOException {
        // The field's MoreLikeThis clause is added first. The extra clauses depend on the
        // accumulated query, so a field with no MoreLikeThis clause still adds them once an
        // earlier field has contributed.
        query = join(query, moreLikeThisQuery(fieldText, fieldName, indexSearcher, analyzer));

        if (query != null && searchEntireDocument) {
            // Extra clauses: the reversed text against the reversed entire-document field, the
            // whole text as one phrase, and adjacent word pairs against the entire-document field
            // and the field itself, with the last boosted by the title boost factor. If any parse
            // fails, clauses already joined stay and the later ones are skipped.
            try {
                final String reversedField = TextSearchUtils.reverseQueryStringSafe(fieldText);
                query = join(query, new QueryParser(TextIndexManagerBase.ENTIRE_DOCUMENT_SIMILARITY_REVERSED_FIELD, analyzer).parse(reversedField));
                // reverseQueryStringSafe is applied a second time to the reversed text, and that
                // result is the basis for both the single phrase and the pair phrases.
                final String safeField = TextSearchUtils.reverseQueryStringSafe(reversedField);
                final String singlePhrase = "\"" + safeField + "\"";
                query = join(query, new QueryParser(TextIndexManagerBase.ENTIRE_DOCUMENT_SIMILARITY_FIELD, analyzer).parse(singlePhrase));

                final String phrases = buildPairPhrases(safeField);
                query = join(query, new QueryParser(TextIndexManagerBase.ENTIRE_DOCUMENT_SIMILARITY_FIELD, analyzer).parse(phrases));

                query = join(query, new BoostQuery(new QueryParser(fieldName, analyzer).parse(phrases), StaticSettings.getTitleBoostFactor()));
            } catch (ParseException pe) {
                // ignore
            }
        }
        return query;
    }
}
