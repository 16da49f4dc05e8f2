/*
 * Turns user search strings into Lucene queries over the text index and wraps them in entity
 * iterables; it also checks a single entity against a query and finds similar issues and articles.
 * searchFor preprocesses the string and takes a parsed query from a soft cache keyed by entity
 * type, field and text. It then hands that query, together with fallback query suppliers, to
 * SearchResultsEntityIterable. Query building runs through getQuery, which recurses through
 * adjustPrefixQuery and getMinLengthPrefix; the latter probes the index for existing term
 * prefixes. The query cache is the only mutable shared state and is guarded by synchronizing on
 * it, and each index searcher taken from the text index manager is released in a finally block.
 */
package jetbrains.youtrack.textindex;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine;
import jetbrains.exodus.ExodusException;
import jetbrains.exodus.core.dataStructures.SoftLongObjectCache;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.exodus.vfs.IOCancellingPolicy;
import jetbrains.youtrack.api.textindex.FieldTextExtractor;
import jetbrains.youtrack.api.textindex.TextIndexEntityMetaData;
import jetbrains.youtrack.api.textindex.TextSearcher;
import jetbrains.youtrack.core.annotations.LocalScoped;
import jetbrains.youtrack.core.persistent.DatabaseUtilsKt;
import jetbrains.youtrack.core.persistent.article.XdArticle;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.spring.controller.BeanContainer;
import jetbrains.youtrack.spring.controller.WebLocalScope;
import jetbrains.youtrack.textindex.analysis.CharTables;
import jetbrains.youtrack.textindex.analysis.GenericAnalyzer;
import jetbrains.youtrack.textindex.exactmatch.ExactMatchStringTransform;
import jetbrains.youtrack.textindex.nodes.TextSearch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@LocalScoped
@Service("textSearcher")
public class TextSearcherImpl implements TextSearcher, Closeable {
    public static final Log log = LogFactory.getLog(TextSearcherImpl.class);

    private static final int QUERY_CACHE_SIZE = 1024;

    /**
     * Soft cache of parsed queries, addressed by the 64-bit key from queryCacheKey. Different
     * inputs can share a key, so each entry also stores the inputs it was built from. Every access
     * is synchronized on this object.
     */
    @NotNull
    private final SoftLongObjectCache<QueryCacheValue> queriesCache;

    /**
     * How long search results may be reused. It comes from settings when defined, otherwise from
     * the text index store size chosen in the constructor; getCachedResultsLifeSpan exposes it to
     * other classes in the package.
     */
    private final long cachedResultsLifeSpan;

    /**
     * Taken from the web local scope at construction and passed on to the similar-results
     * iterables.
     */
    private final BeanContainer beanContainer;

    private final TextIndexManagerImpl textIndexManager;

    private final PersistentEntityStoreImpl persistentStore;

    private final YouTrackTransientQueryEngine queryEngine;

    private final CancellingPolicyProvider cancellingPolicyProvider;

    private final TransientEntityStore transientStore;

    public TextSearcherImpl(@Autowired @NotNull TextIndexManagerImpl textIndexManager,
                            @Autowired @NotNull TransientEntityStore transientStore,
                            @Autowired @Qualifier("queryEngine") YouTrackTransientQueryEngine queryEngine) {
        this.textIndexManager = textIndexManager;
        this.transientStore = transientStore;
        // The cast requires the persistent store behind the transient store to be a
        // PersistentEntityStoreImpl, otherwise construction fails with ClassCastException.
        this.persistentStore = (PersistentEntityStoreImpl) transientStore.getPersistentStore();
        this.queryEngine = queryEngine;
        queriesCache = new SoftLongObjectCache<>(QUERY_CACHE_SIZE);
        beanContainer = WebLocalScope.Companion.getContainer();
        if (StaticSettings.isTextIndexCachedResultsLifespanDefined()) {
            cachedResultsLifeSpan = StaticSettings.getTextIndexCachedResultsLifespan();
        } else {
            // Without a configured lifespan, bigger indexes keep results longer. For example, a
            // store size of 50,000,000 is not below 10,000,000 but is below 200,000,000, so the
            // lifespan becomes 10000.
            final long diskUsage = textIndexManager.getStoreSize();
            if (diskUsage < 10 * 1000 * 1000L) {
                cachedResultsLifeSpan = 1000;
            } else {
                if (diskUsage < 200 * 1000 * 1000L) {
                    cachedResultsLifeSpan = 10000;
                } else {
                    cachedResultsLifeSpan = 30000;
                }
            }
        }
        this.cancellingPolicyProvider = new CancellingPolicyProvider(this.textIndexManager);
    }

    public GenericAnalyzer getQueryAnalyzer() {
        return textIndexManager.getQueryAnalyzer();
    }

    public GenericAnalyzer getTextAnalyzer() {
        return textIndexManager.getQueryAnalyzer();
    }

    @NotNull
    public Iterable<Entity> searchFor(@Nullable final String queryString) {
        return searchFor(queryString, null);
    }

    @NotNull
    @Override
    public Iterable<Entity> searchFor(@Nullable final String queryString, @Nullable final String entityType) {
        return searchFor(queryString, entityType, TextIndexManagerBase.ENTIRE_DOCUMENT_FIELD);
    }

    @NotNull
    @Override
    public Iterable<Entity> searchFor(@Nullable String queryString, @Nullable String entityType, @NotNull String field) {
        // Null or empty input yields an empty result rather than all entities.
        if (queryString == null || queryString.isEmpty()) {
            return EntityIterableBase.EMPTY;
        }
        final PersistentStoreTransaction txn = persistentStore.getAndCheckCurrentTransaction();
        final String safeQueryString = TextSearchUtils.preProcessQueryString(queryString);
        // If preprocessing leaves nothing and a type is given, every entity of that type matches.
        if (safeQueryString.isEmpty() && entityType != null) {
            return queryEngine.instantiateGetAll(txn, entityType);
        }
        final Query query = getCachedQuery(entityType, field, safeQueryString);
        // An empty textual query, for example when the analyzer drops every word, is treated the
        // same way as an empty string.
        if (query.toString().isEmpty() && entityType != null) {
            return queryEngine.instantiateGetAll(txn, entityType);
        }
        // -1 stands for "no entity type" and is passed on to the result iterable; the type lookup
        // is made with its create flag set to false.
        final int entityTypeId = entityType == null ? -1 : persistentStore.getEntityTypeId(txn, entityType, false);
        // Both suppliers are lazy alternative queries for the result iterable, and each returns
        // null when it does not apply. Both work on the raw queryString, not the preprocessed one.
        return getSearchResults(
                query,
                entityTypeId,
                entityType,
                () -> {
                    // Alternative query from StringReplacement, used only when the Russian stemmer
                    // is on and the replacement yields something.
                    if (!textIndexManager.getUseRussianStemmer()) {
                        return null;
                    }
                    final String replaced = StringReplacement.replace(queryString);
                    return replaced == null ? null : getQuery(field, replaced, true);
                },
                () -> {
                    // Prefix search on the whole word, offered only for a single run of letters or
                    // digits that is neither all digits nor a stop word. For example, "abc"
                    // becomes the query for "abc*", built without prefix adjustment.
                    if (CharTables.areLettersOrDigits(queryString) && !CharTables.areDigits(queryString) &&
                            !textIndexManager.getQueryAnalyzer().isStopword(queryString)) {
                        return getQuery(field, queryString + "*", false);
                    }
                    return null;
                });
    }

    /**
     * Returns the query for the given type, field and text, building and caching it on a miss. A
     * cache hit needs the key and all three stored inputs to match, so a key collision falls back
     * to a rebuild.
     */
    protected Query getCachedQuery(@Nullable String entityType, @NotNull String field, @NotNull String queryString) {
        queryString = TextSearchUtils.preProcessQueryString(queryString);
        final long cacheKey = queryCacheKey(entityType, queryString, field);
        Query query = null;
        // The lock is held only for the lookup. Building happens outside it, so two threads may
        // build the same query at the same time.
        synchronized (queriesCache) {
            final QueryCacheValue cachedValue = queriesCache.tryKey(cacheKey);
            if (cachedValue != null && Objects.equals(entityType, cachedValue.entityType) && field.equals(cachedValue.field) && queryString.equals(cachedValue.queryString)) {
                query = cachedValue.query;
            }
        }
        if (query == null) {
            query = getQuery(field, queryString, true);
            if (entityType != null) {
                // Title boosting applies only when searching the whole document of a known type,
                // with a non-empty query that is either double-quoted or a group of term queries.
                if (TextIndexManagerBase.ENTIRE_DOCUMENT_FIELD.equals(field) && !query.toString().isEmpty()) {
                    if (TextSearchUtils.isQuotedWith(queryString, '"') || TextSearchUtils.isGroupOfTermQueries(query)) {
                        final TextIndexEntityMetaData entityMetaData = textIndexManager.getMetaData().getEntityMetaData(entityType);
                        if (entityMetaData != null) {
                            for (final String fieldName : entityMetaData.getFieldNames()) {
                                final FieldTextExtractor textExtractor = entityMetaData.getFieldTextExtractor(fieldName);
                                if (textExtractor != null && textExtractor.isTitleField()) {
                                    // Each title field wraps the query built so far: the previous
                                    // query stays required, and a match in the title field adds a
                                    // boosted optional score. With two title fields the result
                                    // nests two levels deep.
                                    final BooleanQuery.Builder builder = new BooleanQuery.Builder();
                                    builder.add(query, BooleanClause.Occur.MUST);
                                    final QueryParser fieldParser = new QueryParser(fieldName, getQueryAnalyzer());
                                    try {
                                        builder.add(new BoostQuery(fieldParser.parse(queryString), StaticSettings.getTitleBoostFactor()), BooleanClause.Occur.SHOULD);
                                    } catch (ParseException ignore) {
                                        // A text the title-field parser rejects simply gets no
                                        // boost for that field.
                                        continue;
                                    }
                                    query = builder.build();
                                }
                            }
                        }
                    }
                }
            }
            synchronized (queriesCache) {
                // Stores the entry only if the key is still free, so an entry that another thread
                // cached meanwhile is kept.
                if (queriesCache.getObject(cacheKey) == null) {
                    queriesCache.cacheObject(cacheKey, new QueryCacheValue(entityType, field, queryString, query));
                }
            }
        }
        return query;
    }

    @NotNull
    public Iterable<Entity> findArticlesWithSummary(@NotNull Iterable<? extends Entity> articles, String queryString) {
        // Lazy filter of the given articles by a text search restricted to their summary field.
        return new TreeKeepingEntityIterable(articles, XdArticle.Companion.getEntityType(), new TextSearch(queryString, "summary"), queryEngine);
    }

    @SafeVarargs
    protected final HitsEntityIterableBase getSearchResults(@NotNull Query query, final int entityTypeId, @Nullable final String entityType, @NotNull final Supplier<Query>... emptyResultsFunctions) {
        // Thin factory; the suppliers are alternative queries that SearchResultsEntityIterable may
        // consult.
        return new SearchResultsEntityIterable(this, query, entityTypeId, entityType, emptyResultsFunctions);
    }

    @NotNull
    public Iterable<Entity> findIssues(@NotNull Iterable<? extends Entity> instance, @NotNull String query) {
        return new TreeKeepingEntityIterable(instance, "Issue", new TextSearch(query, null), queryEngine);
    }

    @NotNull
    public Iterable<Entity> findIssuesForCommandSuggest(@Nullable Iterable<? extends Entity> issues, String query) {
        // Command suggestions match either summary or description, and a pure letter or digit
        // query also matches as a summary prefix, e.g. "abc" adds "abc*".
        NodeBase root = new Or(new TextSearch(query, "summary"), new TextSearch(query, "description"));
        if (CharTables.areLettersOrDigits(query)) {
            root = new Or(new TextSearch(query + "*", "summary"), root);
        }
        return new TreeKeepingEntityIterable(issues, "Issue", root, queryEngine);
    }

    /**
     * Parses queryString for the given field and reshapes prefix, wildcard and boolean queries.
     * adjustPrefixQuery controls whether a bare prefix query is widened via getMinLengthPrefix.
     * Parse failures are retried on a cleaned string or degrade to a single TermQuery on the raw
     * text.
     */
    protected Query getQuery(@NotNull String field, @NotNull String queryString, boolean adjustPrefixQuery) {
        Query query;
        try {
            // A whole-document query wrapped in single quotes, e.g. 'foo bar', becomes an
            // exact-match query on the text between the quotes when the setting allows it.
            if (field.equals(TextIndexManagerBase.ENTIRE_DOCUMENT_FIELD) && StaticSettings.getExactMatchAllowed() && isExactMatchQuery(queryString)) {
                return exactMatchQuery(queryString.substring(1, queryString.length() - 1));
            }

            QueryParser queryParser = new QueryParser(field, getQueryAnalyzer());
            // The default operator AND means every word must match, so "foo bar" requires both
            // words.
            queryParser.setAllowLeadingWildcard(true);
            queryParser.setDefaultOperator(QueryParser.Operator.AND);
            query = TextSearchUtils.modifyAloneAsterisks(queryParser, queryString);
            if (query instanceof PrefixQuery || query instanceof WildcardQuery) {
                // A dot or underscore in a prefix or wildcard query is handled by
                // modifyPrefixOrWildcardQuery with that separator, and the min-length prefix
                // adjustment is skipped.
                if (queryString.indexOf('.') >= 0) {
                    query = TextSearchUtils.modifyPrefixOrWildcardQuery(queryParser, queryString, '.');
                } else if (queryString.indexOf('_') >= 0) {
                    query = TextSearchUtils.modifyPrefixOrWildcardQuery(queryParser, queryString, '_');
                } else if (adjustPrefixQuery) {
                    query = adjustPrefixQuery(query);
                }
            } else {
                // Queries that are not prefix or wildcard are passed to adjustBooleanQuery, which
                // only rebuilds BooleanQuery and adjusts each of its clauses.
                query = adjustBooleanQuery(query);
            }
            final String qpf = queryParser.getField();
            // The parser field equals the field argument, so exact-match fields never get the
            // reversed-word-form boost.
            if (!qpf.startsWith(TextIndexManagerBase.ENTIRE_DOCUMENT_EXACT_MATCH_FIELD) && !qpf.startsWith(TextIndexManagerBase.ENTIRE_DOCUMENT_EXACT_MATCH_FILTER_FIELD)) {
                // the parsed query lost the sharp sign, so a letter stands in for it
                if (queryString.indexOf('#') >= 0 && query.toString().indexOf('#') < 0) {
                    queryString = queryString.replace('#', 'Ъ');
                }
                query = boostSpecifiedWordForms(query, queryString);
            }
        } catch (ParseException e) {
            // Brackets and colons are query syntax; on a parse error they are turned into spaces
            // and parsing is retried once with adjustment on. Since none of them remain, a second
            // failure falls through to a plain TermQuery.
            if (queryString.indexOf('(') >= 0 || queryString.indexOf(')') >= 0 ||
                    queryString.indexOf(':') >= 0 || queryString.indexOf('[') >= 0 ||
                    queryString.indexOf(']') >= 0) {
                queryString = queryString.replace('(', ' ').replace(')', ' ').replace(':', ' ')
                        .replace('[', ' ').replace(']', ' ');
                return getQuery(field, queryString, true);
            }
            return new TermQuery(new Term(field, queryString));
        } catch (IllegalArgumentException e) {
            // a '~' operator may make parsing fail, so drop it and retry
            if (queryString.indexOf('~') >= 0) {
                queryString = queryString.replace('~', ' ');
                // The retry keeps the caller's adjustPrefixQuery flag.
                return getQuery(field, queryString, adjustPrefixQuery);
            }
            log.info("Failed to parse: " + queryString, e);
            return new TermQuery(new Term(field, queryString));
        }
        return query;
    }

    public PersistentEntityStoreImpl getPersistentStore() {
        return persistentStore;
    }

    /**
     * The low 32 bits hold the query string hash, made non-negative; the field hash plus the
     * entity type hash, or the constant 314159 when the type is null, is shifted into the high
     * bits.
     */
    private static long queryCacheKey(@Nullable String entityType, @NotNull String queryString, @NotNull String field) {
        return (queryString.hashCode() & 0x7fffffffL) + ((long) ((field.hashCode() & 0x7fffffff) + (entityType == null ? 314159 : (entityType.hashCode() & 0x7fffffff))) << 32);
    }

    /**
     * Needs at least one character between the quotes, so "''" is not an exact match but "'a'" is.
     */
    private static boolean isExactMatchQuery(@NotNull String queryString) {
        final int length = queryString.length();
        return length > 2 && queryString.charAt(0) == '\'' && queryString.charAt(length - 1) == '\'';
    }

    private Query adjustBooleanQuery(@NotNull final Query query) {
        if (query instanceof BooleanQuery) {
            final BooleanQuery.Builder builder = new BooleanQuery.Builder();
            // Rebuilds the query clause by clause with each clause's occur flag kept, so nested
            // prefix or wildcard clauses are adjusted the same way as a top-level one.
            for (final BooleanClause clause : (BooleanQuery) query) {
                builder.add(adjustPrefixQuery(clause.getQuery()), clause.getOccur());
            }
            return builder.build();
        }
        return query;
    }

    private Query boostSpecifiedWordForms(@NotNull final Query query, @NotNull String queryString) throws ParseException {
        // Strings of two characters or fewer are not boosted, nor is a query of stop words alone,
        // which searchFor takes for all entities of the type.
        int queryLen = queryString.length();
        if (queryLen <= 2 || query.toString().isEmpty()) {
            return query;
        }
        final boolean phrase = TextSearchUtils.isQuotedWith(queryString, '"');
        if (!phrase) {
            if (!TextSearchUtils.isGroupOfTermQueries(query)) {
                return query;
            }
        }
        // The original query stays required, and the reversed-field parse of the string is added
        // as a clause. That clause is optional, so it only raises the score, except for a quoted
        // phrase that parsed to a single TermQuery, where it is required.
        final BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.add(query, BooleanClause.Occur.MUST);
        final QueryParser queryParser = new QueryParser(TextIndexManagerBase.ENTIRE_DOCUMENT_REVERSED_FIELD, getQueryAnalyzer());
        final String reversedQuery = TextSearchUtils.reverseQueryStringSafe(queryString);
        builder.add(queryParser.parse(reversedQuery), phrase && query instanceof TermQuery ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
        return builder.build();
    }

    @Override
    public boolean matchesQuery(@NotNull Entity entity, @NotNull String queryString) {
        return matchesQuery(entity, queryString, TextIndexManagerBase.ENTIRE_DOCUMENT_FIELD);
    }

    @Override
    public boolean matchesQuery(@NotNull Entity entity, @NotNull String queryString, @NotNull String field) {
        // Threads whose name starts with NotificationAnalyzerJobProcessor skip the per-project
        // exception list and always run the query.
        final boolean strictMatch = Thread.currentThread().getName().startsWith("NotificationAnalyzerJobProcessor");
        if (!strictMatch) {
            String projectShortName = null;
            Entity project = entity.getLink("project");
            if (project != null) {
                projectShortName = (String) project.getProperty("shortName");
            }
            // Arrays.binarySearch gives reliable results only if the exception array is sorted. A
            // project found there never matches.
            if (projectShortName != null && Arrays.binarySearch(StaticSettings.getLiveUpdateProjectExceptions(), projectShortName) >= 0) {
                return false;
            }
        }
        try {
            // Searches a single-entity in-memory index from RAMIndicesCache, asking for one hit;
            // any hit means the entity matches.
            return new IndexSearcher(RAMIndicesCache.getRAMIndex(entity, textIndexManager)).search(getQuery(field, TextSearchUtils.preProcessQueryString(queryString), true), 1).totalHits.value > 0;
        } catch (IOException e) {
            log.error("Failed to check if entity(" + entity + ") matches query: '" + queryString + "'", e);
            // The IOException is logged with the entity and the query, then rethrown as an
            // ExodusException.
            throw ExodusException.toExodusException(e);
        }
    }

    /**
     * Builds a filter-only query, so clauses restrict matches but add no score. The phrase must
     * occur in at least one of the ENTIRE_DOCUMENT_EXACT_MATCH_FIELD_COUNT numbered exact-match
     * fields.
     */
    private Query exactMatchQuery(@NotNull final String queryString) throws ParseException {
        final BooleanQuery.Builder phraseBuilder = new BooleanQuery.Builder();
        final String phrase = ExactMatchStringTransform.charsToSearchablePhraseQuoted(queryString);
        for (int i = 0; i < TextIndexManagerBase.ENTIRE_DOCUMENT_EXACT_MATCH_FIELD_COUNT; ++i) {
            QueryParser queryParser = new QueryParser(TextIndexManagerBase.ENTIRE_DOCUMENT_EXACT_MATCH_FIELD + i, getQueryAnalyzer());
            queryParser.setDefaultOperator(QueryParser.Operator.AND);
            final Query phraseQuery = queryParser.parse(phrase);
            phraseBuilder.add(phraseQuery, BooleanClause.Occur.SHOULD);
        }
        final BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.add(phraseBuilder.build(), BooleanClause.Occur.FILTER);
        // A one-character string is checked only against the phrase fields; longer strings also
        // pass the filter fields.
        if (queryString.length() > 1) {
            QueryParser queryParser = new QueryParser(TextIndexManagerBase.ENTIRE_DOCUMENT_EXACT_MATCH_FILTER_FIELD, getQueryAnalyzer());
            queryParser.setDefaultOperator(QueryParser.Operator.AND);
            builder.add(queryParser.parse(ExactMatchStringTransform.charsToSearchableFilter(queryString)), BooleanClause.Occur.FILTER);
            final String filter2 = ExactMatchStringTransform.charsToSearchableFilter2(queryString);
            if (!filter2.isEmpty()) {
                queryParser = new QueryParser(TextIndexManagerBase.ENTIRE_DOCUMENT_EXACT_MATCH_FILTER_FIELD2, getQueryAnalyzer());
                queryParser.setDefaultOperator(QueryParser.Operator.AND);
                builder.add(queryParser.parse(filter2), BooleanClause.Occur.FILTER);
                // The fourth filter field is tried only when the second filter text is non-empty,
                // and is skipped when its own text is empty.
                final String filter4 = ExactMatchStringTransform.charsToSearchableFilter4(queryString);
                if (!filter4.isEmpty()) {
                    queryParser = new QueryParser(TextIndexManagerBase.ENTIRE_DOCUMENT_EXACT_MATCH_FILTER_FIELD4, getQueryAnalyzer());
                    queryParser.setDefaultOperator(QueryParser.Operator.AND);
                    builder.add(queryParser.parse(filter4), BooleanClause.Occur.FILTER);
                }
            }
        }
        return builder.build();
    }

    @NotNull
    public TextIndexManagerImpl getTextIndexManager() {
        return textIndexManager;
    }

    /**
     * A prefix query becomes an OR of a possibly shorter prefix that has index terms and the
     * prefix parsed as a plain term. With the German stemmer on, any prefix starting with "alt" is
     * cut to "alt".
     */
    private Query adjustPrefixQuery(@NotNull final Query query) {
        if (query instanceof PrefixQuery) {
            final boolean stemGerman = textIndexManager.getUseGermanStemmer();
            final Term term = ((PrefixQuery) query).getPrefix();
            final String prefix = GenericAnalyzer.removeAccents(term.text());
            final String field = term.field();
            final BooleanQuery.Builder result = new BooleanQuery.Builder();
            if (stemGerman && prefix.startsWith("alt")) {
                result.add(new PrefixQuery(new Term(field, "alt")), BooleanClause.Occur.SHOULD);
            } else {
                result.add(new PrefixQuery(new Term(field, getMinLengthPrefix(prefix))), BooleanClause.Occur.SHOULD);
            }
            // The prefix text goes back through getQuery without its asterisk, so it is analyzed
            // as an ordinary word.
            result.add(getQuery(field, prefix, true), BooleanClause.Occur.SHOULD);
            return result.build();
        }
        if (query instanceof WildcardQuery) {
            WildcardQuery wq = (WildcardQuery) query;
            final Term term = wq.getTerm();
            final String field = term.field();
            final String text = GenericAnalyzer.removeAccents(term.text());
            final int length = text.length();
            // "*foo*" becomes an OR of the word "foo" and "*<min-length prefix of foo>*". "*foo"
            // on the whole-document field becomes a prefix query on the reversed field with "foo"
            // passed through reverseQueryStringSafe. The check length > 2 leaves "**" and shorter
            // texts as plain wildcards.
            if (length > 2 && text.charAt(0) == '*') {
                if (text.charAt(length - 1) == '*') {
                    final BooleanQuery.Builder result = new BooleanQuery.Builder();
                    String wildcard = text.substring(1, length - 1);
                    final Query tq = getQuery(field, wildcard, true);
                    result.add(tq, BooleanClause.Occur.SHOULD);
                    result.add(new WildcardQuery(new Term(field, "*" + getMinLengthPrefix(wildcard) + '*')), BooleanClause.Occur.SHOULD);
                    return result.build();
                }
                if (field.equals(TextIndexManagerBase.ENTIRE_DOCUMENT_FIELD)) {
                    return new PrefixQuery(new Term(TextIndexManagerBase.ENTIRE_DOCUMENT_REVERSED_FIELD, TextSearchUtils.reverseQueryStringSafe(text.substring(1))));
                }
            }
            // Any other wildcard is kept, but with accents removed from its text.
            return new WildcardQuery(new Term(field, text));
        }
        return query;
    }

    @NotNull
    private String getMinLengthPrefix(@NotNull String prefix) {
        final String hardcoded = TextSearchUtils.HARD_CODED_PREFIXES.get(prefix);
        if (hardcoded != null) {
            return hardcoded;
        }
        final int minPrefixQueryLength = Math.max(1, StaticSettings.getMinPrefixQueryLength());
        do {
            final int length = prefix.length();
            if (length > minPrefixQueryLength) {
                if (hasTermsStartingWith(prefix)) {
                    return prefix;
                }
                prefix = prefix.substring(0, length - 1);
            } else {
                return prefix;
            }
        } while (true);
    }

    /**
     * Probes only the whole-document field. In each index leaf it seeks to the first term not
     * below the given one, and a match means that term starts with it. For example, seeking "abc"
     * may land on "abcd", which counts, or "abd", which does not.
     */
    protected boolean hasTermsStartingWith(@NotNull String term) {
        try {
            final IndexSearcher indexSearcher = textIndexManager.acquireIndexSearcher();
            final IndexReader indexReader = indexSearcher.getIndexReader();
            try {
                for (final LeafReaderContext leaf : indexReader.leaves()) {
                    final Terms terms = leaf.reader().terms(TextIndexManagerBase.ENTIRE_DOCUMENT_FIELD);
                    if (terms != null) {
                        TermsEnum termsEnum = terms.iterator();
                        TermsEnum.SeekStatus seekStatus = termsEnum.seekCeil(new BytesRef(term));
                        // A leaf whose terms all sort below the given text cannot contain a match,
                        // so the next leaf is checked.
                        if (seekStatus == TermsEnum.SeekStatus.END) {
                            continue;
                        }
                        final BytesRef binaryTerm = termsEnum.term();
                        if (binaryTerm != null && binaryTerm.utf8ToString().startsWith(term)) {
                            return true;
                        }
                    }
                }
                return false;
            } finally {
                textIndexManager.releaseIndexSearcher(indexSearcher);
            }
        } catch (IOException e) {
            log.error("TextIndexManager.hasTermsStartingWith() failed", e);
            throw new RuntimeException(e);
        }
    }

    @NotNull
    public EntityIterable findSimilarIssues(@NotNull Entity entity, @Nullable Map<EntityId, Float> entityIdScoreMap) {
        return findSimilarIssues(entity, null, entityIdScoreMap);
    }

    @NotNull
    public EntityIterable findSimilarArticles(@NotNull Entity entity, @Nullable Map<EntityId, Float> entityIdScoreMap) {
        // Similar articles are found with no score threshold.
        return new SimilarResultsEntityIterable(this, entity, DatabaseUtilsKt.getEntityTypeId(XdArticle.Companion),
                XdArticle.Companion.getEntityType(), null, beanContainer, entityIdScoreMap);
    }

    @NotNull
    public EntityIterable findSimilarArticles(@NotNull String summary, @NotNull String description, @Nullable Map<EntityId, Float> entityIdScoreMap) {
        final Map<String, String> fieldValues = new HashMap<>();
        // Blank summary or description texts are left out, and if both are blank nothing is
        // searched.
        if (!summary.trim().isEmpty()) {
            fieldValues.put(XdArticle.Companion.getSummaryFieldName(), summary);
        }
        if (!description.trim().isEmpty()) {
            fieldValues.put(XdArticle.Companion.getDescriptionFieldName(), description);
        }
        if (fieldValues.isEmpty()) {
            return EntityIterableBase.EMPTY;
        }

        return new SimilarEntitiesByFiledNamesEntityIterable(this, DatabaseUtilsKt.getEntityTypeId(XdArticle.Companion),
                XdArticle.Companion.getEntityType(), null, beanContainer, entityIdScoreMap, fieldValues);
    }

    @NotNull
    public EntityIterable findSimilarIssues(@NotNull Entity entity, @Nullable Float threshold, @Nullable Map<EntityId, Float> entityIdScoreMap) {
        // A null threshold is passed on unchanged to the iterable.
        return new SimilarResultsEntityIterable(this, entity, DatabaseUtilsKt.getEntityTypeId(XdIssue.Companion),
                XdIssue.Companion.getEntityType(), threshold, beanContainer, entityIdScoreMap);
    }

    @NotNull
    public EntityIterable findSimilarIssues(@NotNull String summary, @NotNull String description, @Nullable Map<EntityId, Float> entityIdScoreMap) {
        final Map<String, String> fieldValues = new HashMap<>();
        if (!summary.trim().isEmpty()) {
            fieldValues.put(XdIssue.Companion.getSummaryFieldName(), summary);
        }
        if (!description.trim().isEmpty()) {
            fieldValues.put(XdIssue.Companion.getDescriptionFieldName(), description);
        }
        if (fieldValues.isEmpty()) {
            return EntityIterableBase.EMPTY;
        }

        return new SimilarEntitiesByFiledNamesEntityIterable(this, DatabaseUtilsKt.getEntityTypeId(XdIssue.Companion),
                XdIssue.Companion.getEntityType(), null, beanContainer, entityIdScoreMap, fieldValues);
    }

    @NotNull
    public TransientEntityStore getTransientStore() {
        return transientStore;
    }

    long getCachedResultsLifeSpan() {
        return cachedResultsLifeSpan;
    }

    @FunctionalInterface
    public interface ThrowingFunction<T, R> extends Function<T, R> {

        /**
         * Lets a lambda that throws checked exceptions serve as a Function; anything it throws
         * arrives wrapped in a RuntimeException.
         */
        @Override
        default R apply(T t) {
            try {
                return acceptThrows(t);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        R acceptThrows(T t) throws Exception;
    }

    /**
     * Runs the call on a searcher borrowed from the text index manager and returns it in finally,
     * even when the call throws. Exceptions from the call reach the caller wrapped in
     * RuntimeException by ThrowingFunction.
     */
    public <T> T executeSearch(ThrowingFunction<IndexSearcher, T> call) throws IOException {
        final IndexSearcher searcher = textIndexManager.acquireIndexSearcher();
        try {
            return call.apply(searcher);
        } finally {
            textIndexManager.releaseIndexSearcher(searcher);
        }
    }

    public IOCancellingPolicy getCancellingPolicy() {
        return cancellingPolicyProvider.getPolicy();
    }

    @Override
    public void close() throws IOException {
        log.info("Closing text searcher");
        // Reports the cache hit rate multiplied by 100 as a percentage. Closing does not clear the
        // cache or release anything else.
        log.info("Queries cache hit rate: " + (queriesCache.hitRate() * 100) + "%");
    }

    /**
     * Cache entry holding the parsed query together with the exact inputs it was built from, so
     * getCachedQuery can tell a real hit from a key collision.
     */
    private final static class QueryCacheValue {
        @Nullable
        private final String entityType;
        @NotNull
        private final String field;
        @NotNull
        private final String queryString;
        private final Query query;

        private QueryCacheValue(@Nullable String entityType, @NotNull String field, @NotNull String queryString, @NotNull Query query) {
            this.entityType = entityType;
            this.field = field;
            this.queryString = queryString;
            this.query = query;
        }
    }
}
