/*
 * Keeps a Lucene full-text index of entities, stored in an Xodus environment or in RAM, and
 * rebuilds it when the saved index settings no longer match the current ones. The constructor
 * opens a directory, an IndexWriter with a snapshot deletion policy and a SearcherManager over
 * that writer. Indexing turns each entity into one document keyed by an encoded entity id, and a
 * separate document holds the last processed timestamp. Searches pair acquireIndexSearcher with
 * releaseIndexSearcher. Backup brackets the work with prepareBackup and finishBackup, and the
 * batch step write lock keeps commits apart from batch indexing steps.
 */
package jetbrains.youtrack.textindex;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.core.dataStructures.NanoSet;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityStoreException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.Settings;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentImpl;
import jetbrains.exodus.lucene2.XodusDirectory;
import jetbrains.youtrack.api.textindex.FieldTextExtractor;
import jetbrains.youtrack.api.textindex.TextIndexEntityMetaData;
import jetbrains.youtrack.api.textindex.TextIndexMetaData;
import jetbrains.youtrack.core.annotations.LocalScoped;
import jetbrains.youtrack.textindex.analysis.StringReplace;
import jetbrains.youtrack.textindex.async.CheckIndexJob;
import jetbrains.youtrack.textindex.exactmatch.ExactMatchStringTransform;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NRTCachingDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("textIndexManager")
@LocalScoped
public class TextIndexManagerImpl extends TextIndexManagerBase {
    /**
     * Holds the entity id encoded by entityIdTerm, and it is the term that updateDocument and
     * deleteDocuments match on, so each entity has at most one document.
     */
    private static final String ENTITY_ID_FIELD = "entity_id";
    static final String ENTITY_TYPE_FIELD = "entity_type";
    /**
     * The timestamp document is found by this value in ENTITY_TYPE_FIELD rather than by an entity
     * id, so entity scans that need an id skip it.
     */
    static final String LAST_PROCESSED_TS_ENTITY_TYPE = "last_processed_ts";
    static final String LAST_PROCESSED_TS_FIELD = "last_processed_ts";
    /**
     * Passed to IndexSearcher.doc so that only the id field is loaded when documents are scanned.
     */
    static final Set<String> ENTITY_ID_FIELD_SET = new NanoSet(ENTITY_ID_FIELD);
    private static final String NON_DELIMITERS_HASH_SETTING = "jetbrains.dnq.textIndex.nonDelimitersHash";

    private static final String CODE_FIELD = "code";

    /**
     * Maps an entity type to the field names that are left out of the similarity text that
     * createSingleDocument builds.
     */
    private final Map<String, Set<String>> fieldsNotForSimilarity;
    private Directory directory;
    private final AtomicBoolean isOpen;

    private final Lock indexLock = new ReentrantLock();
    /**
     * Volatile because reInitIndexWriter swaps in a new writer and search manager, and other
     * threads must see the new objects.
     */
    private volatile IndexWriter indexWriter;
    private volatile SearcherManager indexSearcherManager;
    private final Lock indexBackupLock = new ReentrantLock();
    /**
     * The same policy instance is passed to every writer this class creates, so a snapshot taken
     * for backup outlives a writer rebuild.
     */
    private final SnapshotDeletionPolicy snapshotDeletionPolicy = new SnapshotDeletionPolicy(new KeepOnlyLastCommitDeletionPolicy());
    /**
     * Non-null only between prepareBackup and finishBackup, and always read or written under
     * indexBackupLock.
     */
    private IndexCommit luceneIndexCommit;

    public TextIndexManagerImpl(
            @Autowired @NotNull TextIndexJobThreadPool threadPool,
            @Autowired @NotNull Environment textIndexDataEnvironment,
            @Autowired @NotNull TextIndexMetaData metaData,
            @Autowired @NotNull PersistentEntityStoreImpl store,
            @Autowired @NotNull TransientEntityStore transientStore
    ) {
        super(threadPool, textIndexDataEnvironment, metaData, store, transientStore);
        this.fieldsNotForSimilarity = new HashMap<>();

        // Both analyzers get the same exceptions so that query terms are tokenized the same way as
        // indexed text.
        getQueryAnalyzer().setStopWordExceptions(StaticSettings.getStopWordExceptions());
        getTextAnalyzer().setStopWordExceptions(StaticSettings.getStopWordExceptions());

        createDirectory();
        isOpen = new AtomicBoolean(true);
        IndexWriter writer = null;
        IndexWriterConfig indexConfig;

        indexConfig = IndexWriterConfiguration.getIndexWriterConfig(getTextAnalyzer());
        indexConfig.setIndexDeletionPolicy(snapshotDeletionPolicy);
        // First attempt to open the writer. If it fails, the environment is wiped and the settings
        // are written again, so the second attempt starts from an empty index.
        try {
            writer = new IndexWriter(directory, indexConfig);
        } catch (Exception e) {
            log.error("Failed to init textindex writer", e);
            environment.clear();
            initSettings();
        }
        if (writer == null) {
            try {
                // A new config is built for the retry because Lucene does not allow one
                // IndexWriterConfig to be used by two writers.
                indexConfig = IndexWriterConfiguration.getIndexWriterConfig(getTextAnalyzer());
                indexConfig.setIndexDeletionPolicy(snapshotDeletionPolicy);
                writer = new IndexWriter(directory, indexConfig);
            } catch (Exception e) {
                throw new ExodusException(e);
            }
        }
        indexWriter = writer;
        try {
            // The SearcherManager reads through the writer, so refreshes see changes that are not
            // yet committed; the null argument means the default searcher factory.
            indexSearcherManager = new SearcherManager(indexWriter, null);
            // Must run after the searcher manager exists, since readLastIndexedTs searches through
            // it; an empty index yields 0.
            lastTextIndexUpdated = readLastIndexedTs();
        } catch (Exception e) {
            throw new ExodusException(e);
        }
    }

    @Override
    public void prepareBackup() {
        // The backup lock makes a second prepareBackup fail while a snapshot is held and keeps
        // finishBackup from running at the same time.
        indexBackupLock.lock();
        try {
            if (luceneIndexCommit != null) {
                throw new IllegalStateException("Backup is already started");
            }

            // Indexing is suspended and the batch step write lock is taken, so no batch step
            // writes while the commit to be snapshotted is made.
            suspendIndexing();

            final Lock lock = batchIndexStepLock.writeLock();
            lock.lock();
            try {
                indexWriter.commit();
                updateIndexReader();
                // The snapshot pins the files of the last commit, so the keep-only-last-commit
                // policy cannot delete them while they are being copied.
                luceneIndexCommit = snapshotDeletionPolicy.snapshot();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                lock.unlock();
            }

            ((EnvironmentImpl) environment).prepareForBackup();
        } finally {
            indexBackupLock.unlock();
        }
    }

    @Override
    public void finishBackup() {
        indexBackupLock.lock();
        try {
            // With no snapshot held, finishBackup does nothing, so a call without a matching
            // prepareBackup is harmless.
            if (luceneIndexCommit == null) {
                return;
            }

            try {
                snapshotDeletionPolicy.release(luceneIndexCommit);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ((EnvironmentImpl) environment).finishBackup();
            // Indexing resumes only after the snapshot is released and the environment leaves
            // backup mode, the reverse of the order in prepareBackup.
            resumeIndexing();

            luceneIndexCommit = null;
        } finally {
            indexBackupLock.unlock();
        }
    }

    @Override
    protected IndexWriter getIndexWriter() {
        return indexWriter;
    }

    @Override
    protected void updateIndexReader() throws IOException {
        try {
            indexSearcherManager.maybeRefresh();
        } catch (AlreadyClosedException e) {
            reInitIndexWriter();
            indexSearcherManager.maybeRefresh();
        }
    }

    @Override
    protected void reInitIndexWriter() throws IOException {
        // Under indexLock only one thread rebuilds; a thread that finds the writer open again
        // returns, so racing callers do not create two writers.
        indexLock.lock();
        try {
            if (indexWriter.isOpen()) {
                return;
            }
            final IndexWriterConfig indexConfig = IndexWriterConfiguration.getIndexWriterConfig(getTextAnalyzer());
            indexConfig.setIndexDeletionPolicy(snapshotDeletionPolicy);
            indexWriter = new IndexWriter(directory, indexConfig);
            indexSearcherManager = new SearcherManager(indexWriter, null);
        } finally {
            indexLock.unlock();
        }
    }

    /**
     * Every searcher taken here must be handed back to releaseIndexSearcher, usually in a finally
     * block, or the manager keeps old index readers open.
     */
    IndexSearcher acquireIndexSearcher() throws IOException {
        return indexSearcherManager.acquire();
    }

    void releaseIndexSearcher(IndexSearcher indexSearcher) throws IOException {
        indexSearcherManager.release(indexSearcher);
    }

    @Override
    @PostConstruct
    public void init() {
        super.init();
    }

    @Override
    protected void initSettings() {
        // Writes the current values that shouldRebuild later compares against; any change to the
        // keys here must match the checks there.
        super.initSettings();

        Settings.set(internalSettings, "jetbrains.dnq.textIndex.stopWordExceptions", exceptionsStringValue(StaticSettings.getStopWordExceptions()));
        Settings.set(internalSettings, "jetbrains.dnq.textIndex.usePatriciaAsVFSTree", Boolean.toString(StaticSettings.usePatriciaAsVFSDefaultTree()));
        Settings.set(internalSettings, "jetbrains.dnq.textIndex.vfsClusterSize", Integer.toString(StaticSettings.getVfsClusterSize()));

        final boolean exactMatchAllowed = StaticSettings.getExactMatchAllowed();
        Settings.set(internalSettings, "jetbrains.dnq.textIndex.exactMatch.enabled", Boolean.toString(exactMatchAllowed));
        if (exactMatchAllowed) {
            // The non-delimiters hash and project exceptions are stored only when exact match is
            // on, and shouldRebuild checks them only in that case.
            Settings.set(internalSettings, NON_DELIMITERS_HASH_SETTING, Integer.toString(ExactMatchStringTransform.getNonDelimitersHash()));
            Settings.set(internalSettings, "jetbrains.dnq.textIndex.exactMatch.projectExceptions", exceptionsStringValue(StaticSettings.getExactMatchProjectExceptions()));
        }
    }

    @Override
    public boolean getSuspended() {
        return isSuspended();
    }

    @Override
    protected boolean shouldRebuild() {
        // A read-only environment is never rebuilt, whatever its stored settings say.
        if (environment.getEnvironmentConfig().getEnvIsReadonly()) {
            return false;
        }
        if (super.shouldRebuild()) {
            return true;
        }
        // Stored and current values are compared in turn, and the first missing or different one
        // triggers a rebuild and logs why.
        final String stopWordExceptions = exceptionsStringValue(StaticSettings.getStopWordExceptions());
        final String stopWordExceptionsSaved = Settings.get(internalSettings, "jetbrains.dnq.textIndex.stopWordExceptions");
        if (stopWordExceptionsSaved == null || !stopWordExceptionsSaved.equals(stopWordExceptions)) {
            log.info("Full-text index will be rebuilt. List of stop word exceptions changed: " + stopWordExceptions + " was: " + stopWordExceptionsSaved);
            return true;
        }
        String vfsClusterSize = Settings.get(internalSettings, "jetbrains.dnq.textIndex.vfsClusterSize");
        // A missing cluster size triggers a rebuild; a stored value that is not a number makes
        // parseInt throw.
        if (vfsClusterSize == null || Integer.parseInt(vfsClusterSize) != StaticSettings.getVfsClusterSize()) {
            log.info("Full-text index will be rebuilt. Size of VFS cluster stored into settings is different from the one provided by distribution. Stored size : " +
                    vfsClusterSize + ", provided in distribution : " + StaticSettings.getVfsClusterSize() + ".");
            return true;
        }
        final String usePatriciaSaved = Settings.get(internalSettings, "jetbrains.dnq.textIndex.usePatriciaAsVFSTree");
        // parseBoolean returns false for a missing value, so a missing entry triggers a rebuild
        // only when the current default is true.
        boolean usePatriciaActual = Boolean.parseBoolean(usePatriciaSaved);
        if (StaticSettings.usePatriciaAsVFSDefaultTree() != usePatriciaActual) {
            log.info("Full-text index will be rebuilt. Type of VFS tree changed: " + (StaticSettings.usePatriciaAsVFSDefaultTree() ? "patricia" : "btree") +
                    " was: " + (StaticSettings.usePatriciaAsVFSDefaultTree() ? "btree" : "patricia"));
            return true;
        }

        final String exactMatchSaved = Settings.get(internalSettings, "jetbrains.dnq.textIndex.exactMatch.enabled");
        if (exactMatchSaved == null) {
            log.info("Full-text index will be rebuilt. ExactMatchAllowed setting not set");
            return true;
        }
        boolean exactMatchAllowed = Boolean.parseBoolean(exactMatchSaved);
        if (StaticSettings.getExactMatchAllowed() != exactMatchAllowed) {
            log.info("Full-text index will be rebuilt. ExactMatchAllowed setting changed: " +
                    exactMatchAllowed + " -> " + StaticSettings.getExactMatchAllowed());
            return true;
        }

        // The hash and project exceptions are compared only when exact match is on, the same
        // condition under which initSettings stores them.
        if (StaticSettings.getExactMatchAllowed()) {
            final String nonDelimitersHashSaved = Settings.get(internalSettings, NON_DELIMITERS_HASH_SETTING);
            if (nonDelimitersHashSaved == null) {
                log.info("Full-text index will be rebuilt. Non-delimiters hash is not set");
                return true;
            }
            final String nonDelimitersHash = Integer.toString(ExactMatchStringTransform.getNonDelimitersHash());
            if (!nonDelimitersHashSaved.equals(nonDelimitersHash)) {
                log.info("Full-text index will be rebuilt. Changes in Unicode! " +
                        "Non-delimiters hash was " + nonDelimitersHashSaved + ", is " + nonDelimitersHash);
                return true;
            }

            final String exactMatchProjectExceptions = exceptionsStringValue(StaticSettings.getExactMatchProjectExceptions());
            final String exactMatchProjectExceptionsSaved = Settings.get(internalSettings, "jetbrains.dnq.textIndex.exactMatch.projectExceptions");
            if (exactMatchProjectExceptionsSaved == null || !exactMatchProjectExceptionsSaved.equals(exactMatchProjectExceptions)) {
                log.info("Full-text index will be rebuilt. Exact match project exceptions changed: " +
                        exactMatchProjectExceptions + " was: " + exactMatchProjectExceptionsSaved);
                return true;
            }
        }

        return false;
    }

    @Override
    @PreDestroy
    public void close() {
        // getAndSet makes the shutdown sequence run only once, even if close is called again or
        // from several threads.
        if (isOpen.getAndSet(false)) {
            log.info("Closing...");

            // Indexing is resumed if it was suspended before finish is called.
            if (isSuspended()) {
                resumeIndexing();
            }
            finish();
            log.info("RAMIndicesCache hit rate: " + RAMIndicesCache.hitRate() * 100f + '%');

            // The write lock keeps any batch step from running during the final commit. The
            // searcher manager and writer are closed before the directory they use.
            final Lock lock = batchIndexStepLock.writeLock();
            lock.lock();
            try {
                indexWriter.commit();
                indexSearcherManager.close();
                indexWriter.close();
                directory.close();
            } catch (IOException e) {
                throw ExodusException.toExodusException(e);
            } finally {
                lock.unlock();
            }

            super.close();
        }
    }

    @Override
    public void clearIndex() {
        clearIndexImpl();
    }

    @Override
    public void setSimilarityIgnoredField(@NotNull final String entityType, @NotNull final String field) {
        // A type seen for the first time gets an empty set; adding the same field twice has no
        // effect.
        final Set<String> fields = fieldsNotForSimilarity.computeIfAbsent(entityType, k -> new HashSet<>());
        fields.add(field);
    }

    @Override
    public long totalDocs() {
        try {
            IndexSearcher searcher = acquireIndexSearcher();
            try {
                // numDocs counts live documents only, and the timestamp document is included in
                // the count.
                return searcher.getIndexReader().numDocs();
            } finally {
                releaseIndexSearcher(searcher);
            }
        } catch (IOException e) {
            throw new ExodusException(e);
        }
    }

    @Override
    public void clearIndexImpl() {
        // Holding the write lock keeps batch steps out while every document is deleted and the
        // emptied index is committed.
        final Lock lock = batchIndexStepLock.writeLock();
        lock.lock();
        try {
            indexWriter.deleteAll();
            indexWriter.commit();
            super.clearIndexImpl();
            // The settings are written again and the timestamp is reset to 0, so the next run
            // treats the empty index as current and indexes from the beginning.
            initSettings();
            lastTextIndexUpdated = 0;
            updateIndexReader();
        } catch (IOException e) {
            // An IOException is only logged here. processorStarted, called below after the lock is
            // released, refreshes the reader again and does rethrow its failure.
            log.error("Failed to clear index", e);
        } finally {
            lock.unlock();
        }
        processorStarted();
    }

    @Override
    public void indexDocumentImpl(@NotNull final IndexWriter indexWriter, @NotNull final Entity entity, @NotNull final TextIndexEntityMetaData entityMetaData) throws Exception {
        final EntityId id = entity.getId();
        // With static boost on, a boost of zero means the entity is removed from the index instead
        // of being indexed.
        if (HitsEntityIterator.STATIC_BOOST) {
            float documentBoost = getDocumentBooster().getBoost(entity);
            if (documentBoost == 0) {
                deleteDocumentImpl(indexWriter, id);
                return;
            }
        }
        Document doc = createSingleDocument(entity, entityMetaData);
        doc.add(new Field(ENTITY_ID_FIELD, entityIdTerm(id), Fields.ID_FIELD_TYPE));
        String entityType = entity.getType();
        doc.add(new Field(ENTITY_TYPE_FIELD, entityType, Fields.TYPE_FIELD_TYPE));
        // updateDocument deletes any document with the same id term and adds the new one, so
        // indexing an entity again replaces it.
        indexWriter.updateDocument(getEntityIdTerm(id), doc);
    }

    @Override
    public void updateLastIndexedTs(@NotNull final IndexWriter writer, final long timestamp) throws Exception {
        // The timestamp is kept as one special document; updateDocument on the type term keeps
        // only one copy of it.
        Document doc = new Document();
        doc.add(new Field(ENTITY_TYPE_FIELD, LAST_PROCESSED_TS_ENTITY_TYPE, Fields.TYPE_FIELD_TYPE));
        doc.add(new Field(LAST_PROCESSED_TS_FIELD, Long.toString(timestamp), Fields.TIME_STAMP_FILTER_FIELD_TYPE));
        writer.updateDocument(new Term(ENTITY_TYPE_FIELD, LAST_PROCESSED_TS_ENTITY_TYPE), doc);
    }

    @Override
    public long readLastIndexedTs() throws Exception {
        // Reads through the searcher, so it sees only what the last refresh exposed, and it
        // returns 0 when no timestamp document exists.
        IndexSearcher searcher = acquireIndexSearcher();
        try {
            final TopDocs result = searcher.search(new TermQuery(new Term(ENTITY_TYPE_FIELD, LAST_PROCESSED_TS_ENTITY_TYPE)), 1);
            if (result.totalHits.value == 0) {
                return 0;
            }
            final Document doc = searcher.getIndexReader().document(result.scoreDocs[0].doc);
            return Long.parseLong(doc.get(LAST_PROCESSED_TS_FIELD));
        } finally {
            releaseIndexSearcher(searcher);
        }
    }

    @Override
    public void deleteDocumentImpl(@NotNull IndexWriter indexWriter, @NotNull EntityId id) throws Exception {
        indexWriter.deleteDocuments(getEntityIdTerm(id));
    }

    @Override
    public void queueDeletionOfObsoleteDocuments(@NotNull StoreTransaction txn) {
        try {
            IndexSearcher indexSearcher = acquireIndexSearcher();
            try {
                // Scans every document number below maxDoc, loading only the id field. Documents
                // without an id, such as the timestamp document, are skipped.
                int docs = indexSearcher.getIndexReader().maxDoc();
                for (int docId = 0; docId < docs; docId++) {
                    Document doc = indexSearcher.doc(docId, ENTITY_ID_FIELD_SET);
                    String term = doc.get(ENTITY_ID_FIELD);
                    if (term != null) {
                        EntityId id = getDocumentEntityId(doc);
                        try {
                            // getEntity throws EntityStoreException for an entity that no longer
                            // exists in the store, and that is the signal to pass its id to
                            // deleteDocument.
                            txn.getEntity(id);
                        } catch (EntityStoreException e) {
                            deleteDocument(id);
                        }
                    }
                }
            } finally {
                releaseIndexSearcher(indexSearcher);
            }
        } catch (IOException e) {
            log.error("TextIndexManager.queueDeletionOfObsoleteDocuments() failed", e);
            throw new RuntimeException(e);
        }
    }

    public void checkIndex() {
        // The check job is created only when the check-on-error setting is on; otherwise this call
        // does nothing.
        if (StaticSettings.checkIndexOnError()) {
            new CheckIndexJob(this);
        }
    }

    public void checkIndexImpl() {
        // Runs Lucene's CheckIndex on the directory, prints its report to standard output and only
        // logs an IOException.
        try (CheckIndex checkIndex = new CheckIndex(directory)) {
            checkIndex.setInfoStream(new PrintStream(System.out));
            checkIndex.checkIndex();
        } catch (IOException e) {
            log.error("Failed to check index", e);
        }
    }

    protected void processorStarted() {
        try {
            updateIndexReader();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    Collection<String> getSimilarityIgnoredFields(@NotNull final String entityType) {
        final Set<String> result = fieldsNotForSimilarity.get(entityType);
        // Returns a read-only view, and an empty list for a type with no ignored fields, so
        // callers never get null.
        return Collections.unmodifiableCollection(result == null ? Collections.emptyList() : result);
    }

    /**
     * Builds one document from an entity's indexed fields. Each non-empty field is added under its
     * own name with markup removed, and is also joined into the whole-document text and, unless it
     * is ignored for similarity, into the similarity text. Code blocks go to the code field. For
     * example, if title "A" and description "B" are indexed and description is ignored, the whole
     * text is "A", separator, "B", and the similarity text is "A".
     */
    Document createSingleDocument(@NotNull final Entity entity,
                                  @NotNull final TextIndexEntityMetaData entityMetaData) {
        Document doc = new Document();
        TextIndexMetaData.SyntaxParser syntaxParser = getMetaData().getSyntaxParser();
        StringBuilder entireDocumentBuilder = null;
        StringBuilder entireDocumentSimilarityBuilder = null;
        StringBuilder codeBuilder = null;
        final Collection<String> similarityIgnoredFields = getSimilarityIgnoredFields(entityMetaData.getEntityType());
        String[] textIndexFields = entityMetaData.getFieldNames();
        final HashSet<String> allowedFields = new HashSet<>(Arrays.asList(textIndexFields));
        // allowedFields is the indexed fields minus the ones ignored for similarity for this
        // entity type.
        allowedFields.removeAll(similarityIgnoredFields);
        for (String fieldName : textIndexFields) {
            FieldTextExtractor extractor = entityMetaData.getFieldTextExtractor(fieldName);
            // Every indexed field must have an extractor; a missing one fails the whole document.
            if (extractor == null) {
                throw new RuntimeException("No field entireText extractor for '" + fieldName + '\'');
            }
            String fieldText = getTextSafe(entity, extractor);
            // A null result means extraction failed and was logged; that field is skipped, like an
            // empty one.
            if (fieldText == null || fieldText.isEmpty()) {
                continue;
            }

            // Markup is removed only for extractors that declare it; code blocks are extracted
            // from the raw text further down.
            String plainText = extractor.getHasMarkup() ? syntaxParser.removeMarkup(entity, fieldName, fieldText) : fieldText;
            doc.add(new Field(fieldName, plainText, Fields.TEXT_FIELD_TYPE));

            if (entireDocumentBuilder == null) {
                entireDocumentBuilder = new StringBuilder();
            } else {
                // separate
                entireDocumentBuilder.append(ExactMatchStringTransform.getFieldValueSeparator());
            }
            entireDocumentBuilder.append(plainText);

            if (allowedFields.contains(fieldName)) {
                if (entireDocumentSimilarityBuilder == null) {
                    entireDocumentSimilarityBuilder = new StringBuilder();
                } else {
                    // separate
                    entireDocumentSimilarityBuilder.append(ExactMatchStringTransform.getFieldValueSeparator());
                }
                entireDocumentSimilarityBuilder.append(plainText);
            }

            List<String> codeBlocks = syntaxParser.extractCode(entity, fieldName, fieldText);
            if (!codeBlocks.isEmpty()) {
                if (codeBuilder == null) {
                    codeBuilder = new StringBuilder();
                }
                for (String code : codeBlocks) {
                    // Each code block gets a leading space, so blocks "x" and "y" become " x y".
                    codeBuilder.append(' ');
                    codeBuilder.append(code);
                }
            }
        }
        if (codeBuilder != null) {
            doc.add(new Field(CODE_FIELD, codeBuilder.toString(), Fields.TEXT_FIELD_TYPE));
        }
        if (entireDocumentSimilarityBuilder != null) {
            // The text is taken before reverse is called, because StringBuilder.reverse changes
            // the builder itself.
            @NotNull String entireText = entireDocumentSimilarityBuilder.toString();
            doc.add(new Field(ENTIRE_DOCUMENT_SIMILARITY_FIELD, entireText, Fields.TEXT_FIELD_TYPE));
            doc.add(new Field(ENTIRE_DOCUMENT_SIMILARITY_REVERSED_FIELD, entireDocumentSimilarityBuilder.reverse().toString(), Fields.EXTRA_TEXT_FIELD_TYPE));
        }
        if (entireDocumentBuilder != null) {
            // entireText keeps the forward text, which the exact match fields below need after the
            // builder has been reversed.
            @NotNull String entireText = entireDocumentBuilder.toString();
            doc.add(new Field(ENTIRE_DOCUMENT_FIELD, entireText, Fields.TEXT_FIELD_TYPE));

            doc.add(new Field(ENTIRE_DOCUMENT_REVERSED_FIELD, entireDocumentBuilder.reverse().toString(), Fields.EXTRA_TEXT_FIELD_TYPE));

            // exact match fields, skipped for excepted projects; the phrase field is spread over four fields by local id
            if (StaticSettings.getExactMatchAllowed()) {
                String projectShortName = null;
                final Entity project = entity.getLink("project");
                if (project != null) {
                    projectShortName = (String) project.getProperty("shortName");
                }
                // binarySearch needs the project exceptions array to be sorted. A project with no
                // short name, or no project at all, still gets the exact match fields.
                if (projectShortName == null || Arrays.binarySearch(StaticSettings.getExactMatchProjectExceptions(), projectShortName) < 0) {
                    // The local id modulo the field count picks the phrase field, so a given
                    // entity always uses the same one.
                    doc.add(new Field(ENTIRE_DOCUMENT_EXACT_MATCH_FIELD + entity.getId().getLocalId() % ENTIRE_DOCUMENT_EXACT_MATCH_FIELD_COUNT,
                            ExactMatchStringTransform.charsToSearchablePhrase(entireText), Fields.EXACT_MATCH_PHRASE_FIELD_TYPE));
                    doc.add(new Field(ENTIRE_DOCUMENT_EXACT_MATCH_FILTER_FIELD, ExactMatchStringTransform.charsToSearchableFilter(entireText),
                            Fields.EXACT_MATCH_FILTER_FIELD_TYPE));
                    doc.add(new Field(ENTIRE_DOCUMENT_EXACT_MATCH_FILTER_FIELD2, ExactMatchStringTransform.charsToSearchableFilter2(entireText),
                            Fields.EXACT_MATCH_FILTER_FIELD_TYPE));
                    doc.add(new Field(ENTIRE_DOCUMENT_EXACT_MATCH_FILTER_FIELD4, ExactMatchStringTransform.charsToSearchableFilter4(entireText),
                            Fields.EXACT_MATCH_FILTER_FIELD_TYPE));
                }
            }
        }
        return doc;
    }

    private void createDirectory() {
        // Uses an in-memory directory or one stored in the Xodus environment. A positive NRT cache
        // size wraps the Xodus directory in a cache.
        if (StaticSettings.useRAMDirectory()) {
            directory = new RAMDirectory();
        } else {
            XodusDirectory xodusDirectory;
            try {
                xodusDirectory = new XodusDirectory(environment);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            double nrtSize = StaticSettings.getNRTCacheSizeMb();
            if (nrtSize > 0) {
                // With a cache size of 50 MB, merged segments up to 5 MB are cached and at most 50
                // MB is cached in total.
                directory = new NRTCachingDirectory(xodusDirectory, nrtSize / 10, nrtSize);
            } else {
                directory = xodusDirectory;
            }
        }
    }

    @Nullable
    static String getTextSafe(@NotNull final Entity entity, @NotNull final FieldTextExtractor extractor) {
        try {
            // A leading space is added before any checks, so an extractor result of "" becomes "
            // ", which the last check maps back to "".
            String result = ' ' + extractor.getText(entity);
            // put a space before single backticks unless the text has double ones
            result = result.contains("``") ? result : StringReplace.replaceAll(result, "`", " `");
            // text with the hard sign is also indexed with the sign replaced by a space
            if (result.indexOf('Ъ') >= 0) {
                result += ExactMatchStringTransform.getFieldValueSeparator() + result.replace('Ъ', ' ');
            }
            // Only the lone space left from empty text is turned into ""; any other text keeps its
            // leading space.
            return result.length() == 1 && result.charAt(0) == ' ' ? "" : result;
        } catch (Throwable t) {
            log.error("Failed to get text of " + entity, t);
            return null;
        }
    }

    /**
     * Joins the values with commas in array order, so {"a","b"} gives "a,b" and an empty array
     * gives "". Because of this, reordering the values changes the stored setting and triggers a
     * rebuild.
     */
    private static String exceptionsStringValue(final String[] exceptions) {
        final StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String stopWordException : exceptions) {
            if (!first) {
                builder.append(',');
            }
            builder.append(stopWordException);
            first = false;
        }
        return builder.toString();
    }

    private static Term getEntityIdTerm(@NotNull final EntityId id) {
        return new Term(ENTITY_ID_FIELD, entityIdTerm(id));
    }

    private static String entityIdTerm(@NotNull final EntityId id) {
        // The type id is written as at least four zero-padded hex digits, followed by the local id
        // in hex, so type 1 and local id 255 give "0001ff".
        return String.format("%04x%x", id.getTypeId(), id.getLocalId());
    }

    static long getDocumentEntityLocalId(@NotNull final Document doc) {
        String term = doc.get(ENTITY_ID_FIELD);
        // The first four characters are taken to be the type id and the rest is read as the hex
        // local id, matching the format in entityIdTerm.
        return Long.parseLong(term.substring(4), 16);
    }

    @NotNull
    static EntityId getDocumentEntityId(@NotNull final Document doc) {
        String term = doc.get(ENTITY_ID_FIELD);
        // For "0001ff", this parses type id 1 from "0001" and local id 255 from "ff".
        int entityTypeId = Integer.parseInt(term.substring(0, 4), 16);
        long entityLocalId = Long.parseLong(term.substring(4), 16);
        return new PersistentEntityId(entityTypeId, entityLocalId);
    }
}
