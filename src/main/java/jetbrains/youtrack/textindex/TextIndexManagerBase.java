/*
 * Maintains a full-text index in its own environment and keeps it in step with entity changes.
 * `indexDocument` and `deleteDocument` put entity ids into an insertion-ordered pending map, where
 * a null value means delete, and schedule a `BatchIndexingJob` on the job thread pool. That job
 * drains the map one entry at a time through the abstract `indexDocumentImpl` and
 * `deleteDocumentImpl`, flushes at intervals, and then either commits with the highest indexed
 * timestamp or rolls back and requeues. The monitor of `pendingDocuments` guards both the queue
 * and the suspend flag. The stemmer setters add or remove a language on both analyzers together.
 */
package jetbrains.youtrack.textindex;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.exodus.core.dataStructures.ConcurrentObjectCache;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.Settings;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.youtrack.api.textindex.DocumentBooster;
import jetbrains.youtrack.api.textindex.TextIndexEntityMetaData;
import jetbrains.youtrack.api.textindex.TextIndexManager;
import jetbrains.youtrack.api.textindex.TextIndexMetaData;
import jetbrains.youtrack.core.job.JobDelay;
import jetbrains.youtrack.core.job.JobExclusionGroup;
import jetbrains.youtrack.core.job.LocalJob;
import jetbrains.youtrack.core.job.priority.AbstractPriorityLocalJobProcessor;
import jetbrains.youtrack.core.job.priority.JobPriority;
import jetbrains.youtrack.spring.controller.BeanContainer;
import jetbrains.youtrack.spring.controller.WebLocalScope;
import jetbrains.youtrack.spring.runtime.ServiceLocator;
import jetbrains.youtrack.textindex.analysis.GenericAnalyzer;
import jetbrains.youtrack.textindex.async.QueueDeletionOfObsoleteDocuments;
import jetbrains.youtrack.textindex.async.QueueNotIndexedDocumentsJob;
import jetbrains.youtrack.textindex.async.ReindexJob;
import jetbrains.youtrack.textindex.settings.TransactionalTextIndexJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.IndexWriter;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for all TextIndexManager implementations. It contains common objects, initialization and
 * finalization of index, and it listens to changes of documents, so that they could be indexed properly.
 */
public abstract class TextIndexManagerBase extends AbstractPriorityLocalJobProcessor<LocalJob> implements TextIndexManager {

    /**
     * Shared by this class and its nested classes; it is named after the `TextIndexManager`
     * interface rather than this base class.
     */
    public static final Log log = LogFactory.getLog(TextIndexManager.class);

    /**
     * Written into the internal settings by `initSettings` and compared by `shouldRebuild`. A
     * stored value that differs from this one makes the constructor clear the whole environment on
     * a writable start where versions are checked.
     */
    private static final int INDEX_VERSION = 75;
    /**
     * Capacity of `lastTextIndexUpdatedCache`. Entries evicted beyond it only cost a redundant
     * reindex, because a cache miss never skips a document.
     */
    private static final int LAST_INDEX_UPDATED_CACHE_SIZE = 2048;
    /**
     * Entity property holding the text timestamp. The constructor reads it to seed
     * `lastEntryUpdated`.
     */
    public static final String TEXT_UPDATED_PROP = "textUpdated";

    @NotNull
    @NonNls
    private static final String TEXT_INDEX_VERSION = "Text Index Version";
    @NotNull
    @NonNls
    private static final String TEXT_INDEX_VERSION_INTERNAL = "Text Index Version Internal";

    /**
     * Name of the store inside the text index environment that holds the two version keys.
     */
    @NotNull
    @NonNls
    private static final String INTERNAL_SETTINGS = "----internal.settings----";

    @NotNull
    final private TextIndexMetaData textIndexMetaData;
    @NotNull
    final protected PersistentEntityStoreImpl store;
    @NotNull
    private final TransientEntityStore transientStore;
    @NotNull
    final public Environment environment;
    /**
     * Assigned in the constructor, either to the store that already exists or by `initSettings`
     * when the store is absent or has just been cleared.
     */
    protected Store internalSettings;
    final protected BeanContainer beanContainer;
    /**
     * Maps an entity id to the textUpdated value to index, or to null for a deletion. Re-putting a
     * key replaces its value but keeps its place in the order. For example, `indexDocument(A, 5)`
     * followed by `deleteDocument(A)` leaves one entry, A→null. Its monitor also guards
     * `isSuspended`.
     */
    private final LinkedHashMap<EntityId, Long> pendingDocuments;
    /**
     * Thread, that is executing indexation job should check the flag to know, if it should exit or not
     */
    volatile public boolean isFinished = false;

    /**
     * If isSuspended flag is set then indexing of new documents is suspended.
     * Changes in this flag and in queue of pendingDocuments
     * are checked. If isSuspended flag is false and there are new pending documents
     * then new indexing job is created.
     */
    private boolean isSuspended;

    /**
     * Highest textUpdated timestamp committed to the index
     */
    protected long lastTextIndexUpdated;
    /**
     * Holds the textUpdated value last written for each entity, so that `indexDocument` can drop
     * repeats. The batch job removes an entry when it takes the document and adds it back after
     * indexing. Failures and `clearIndexImpl` empty the cache.
     */
    private final ConcurrentObjectCache<EntityId, Long> lastTextIndexUpdatedCache;

    // language stemmers
    private boolean stemRussian;
    /**
     * Each stem flag records whether its language is currently added to both analyzers. All flags
     * start false, so no language is added at construction.
     */
    private boolean stemGerman;
    private boolean stemFrench;
    private boolean stemSpanish;
    private boolean stemPortuguese;
    private boolean stemItalian;
    private boolean stemDutch;
    private boolean stemFinnish;
    private boolean stemSwedish;
    private boolean stemNorwegian;
    private boolean stemDanish;
    private boolean stemPolish;
    private boolean stemCzech;
    private boolean stemGreek;
    private boolean stemLatvian;
    private boolean stemArabic;
    private boolean stemTurkish;
    private boolean stemChinese;
    private boolean stemJapanese;
    private boolean stemKorean;
    private boolean stemUkrainian;
    private boolean stemHungarian;

    /**
     * Both analyzers receive the same add and remove calls through `addRemoveAnalyzerLanguage`;
     * only their constructor argument differs.
     */
    private final GenericAnalyzer queryAnalyzer;
    private final GenericAnalyzer textAnalyzer;

    /**
     * Holds the trivial booster from construction until `init` replaces it with the bean looked up
     * by name.
     */
    @NotNull
    protected DocumentBooster documentBooster;

    /**
     * A batch job holds the read lock for its entire run. Code that takes the write lock therefore
     * waits until no batch step is in progress.
     */
    protected final ReentrantReadWriteLock batchIndexStepLock = new ReentrantReadWriteLock();

    /**
     * Timestamp of last entry data that was updated
     */
    protected final AtomicLong lastEntryUpdated = new AtomicLong(0L);

    /**
     * Monitor to prevent two simultaneous instances of {@linkplain BatchIndexingJob} to be executed.
     */
    private final ReentrantLock processingMonitor = new ReentrantLock();

    /**
     * `queueBatchIndexingJobImmediate` returns without submitting once `batchIndexingJobCount` is
     * above this value. The counter rises after each submit and falls in the job's `onFinished`
     * callback.
     */
    private final int BATCH_INDEXING_JOB_MAX_COUNT = 2;
    private final AtomicInteger batchIndexingJobCount = new AtomicInteger();

    /**
     * Every deferred batch job is submitted under this one group instance. Immediate jobs do not
     * use it.
     */
    private final JobExclusionGroup batchIndexingExclusionGroup = new JobExclusionGroup(BatchIndexingJob.class.getSimpleName());

    /**
     * The order matters here. Environment settings are adjusted before any store is opened, the
     * settings store is then found or created, and a version mismatch clears the environment. Only
     * then is the newest textUpdated value over all indexed types read from the entity store.
     */
    protected TextIndexManagerBase(@NotNull TextIndexJobThreadPool threadPool, @NotNull Environment textIndexDataEnvironment,
                                   @NotNull TextIndexMetaData metaData, @NotNull PersistentEntityStoreImpl store,
                                   @NotNull TransientEntityStore transientStore) {
        super(threadPool);
        environment = textIndexDataEnvironment;
        adjustEnvironmentSettings(environment);
        this.textIndexMetaData = metaData;
        this.store = store;
        this.transientStore = transientStore;
        this.beanContainer = WebLocalScope.Companion.getContainer();
        pendingDocuments = new LinkedHashMap<>();
        // A manager configured to start suspended accepts queued documents but does not index them
        // until `resumeIndexing` is called.
        isSuspended = StaticSettings.startSuspended();

        queryAnalyzer = new GenericAnalyzer();
        textAnalyzer = new GenericAnalyzer(true);

        // The store is opened with create set to false inside a read-only transaction. The null
        // branch below treats a missing store as a fresh index.
        Store settings = environment.computeInReadonlyTransaction(txn ->
                environment.openStore(INTERNAL_SETTINGS, StoreConfig.WITHOUT_DUPLICATES, txn, false)
        );

        documentBooster = DocumentBooster.Companion.getTRIVIAL();
        if (settings == null) {
            initSettings();
        } else {
            internalSettings = settings;
            // Clearing the environment drops the old settings store too, so `initSettings` must
            // run afterwards to recreate it and write the current version keys.
            if (shouldRebuild()) {
                environment.clear();
                initSettings();
            }
        }
        this.lastTextIndexUpdatedCache = new ConcurrentObjectCache<>(LAST_INDEX_UPDATED_CACHE_SIZE);


        // Update timestamp of last updated entry
        Set<String> entityTypes = metaData.getIndexedEntityTypes();
        // This folds a maximum over the entity types, one read-only transaction per type. Each
        // transaction takes the first entity of the property-sorted, reversed result. For example,
        // types with maxima 100, none and 250 give 0→100→100→250.
        long lastUpdatedTs = 0L;
        for (var entityType : entityTypes) {
            // A copy is made because the lambda can capture only an effectively final variable. An
            // entity type with no stamped entity returns this value unchanged.
            var currentUpdatedTs = lastUpdatedTs;
            lastUpdatedTs = getPersistentStore().computeInReadonlyTransaction(txn -> {
                Entity entity = txn.findWithPropSortedByValue(entityType, TEXT_UPDATED_PROP).reverse().getFirst();
                if (entity == null) {
                    return currentUpdatedTs;
                }

                Comparable updatedTS = entity.getProperty(TEXT_UPDATED_PROP);
                assert updatedTS != null;

                return Math.max(currentUpdatedTs, (Long) updatedTS);
            });
        }

        // The timestamp is formatted in the system time zone only for the log line below.
        Instant timestamp = Instant.ofEpochMilli(lastUpdatedTs);
        ZoneId currentZone = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = timestamp.atZone(currentZone);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
        String formattedTimestamp = zonedDateTime.format(formatter);

        log.info("Initializing text index. Timestamp of last updated entry : " + lastUpdatedTs + "(" + formattedTimestamp + ")");

        // Seeds the counter so that `incUpdatedTs` continues above every stored text timestamp
        // instead of restarting at 1.
        lastEntryUpdated.set(lastUpdatedTs);
    }

    /**
     * Opens the settings store with create set to true inside a writable transaction, then writes
     * both the version label and `INDEX_VERSION`. Both keys must be present for the next start to
     * avoid a rebuild.
     */
    protected void initSettings() {
        internalSettings = environment.computeInTransaction(txn ->
                environment.openStore(INTERNAL_SETTINGS, StoreConfig.WITHOUT_DUPLICATES, txn, true)
        );
        Settings.set(internalSettings, TEXT_INDEX_VERSION, textIndexMetaData.getVersionLabel());
        Settings.set(internalSettings, TEXT_INDEX_VERSION_INTERNAL, Integer.toString(INDEX_VERSION));
    }

    /**
     * Checks are made in this order: a read-only environment never rebuilds, a debug directory
     * always rebuilds, and ignoreVersion skips the comparison and returns false. Otherwise the
     * label must match ignoring case and the internal number must equal `INDEX_VERSION`. For
     * example, a stored "X"/"74" against a current "x" with version 75 matches the label, fails on
     * the number, and returns true.
     */
    protected boolean shouldRebuild() {
        if (environment.getEnvironmentConfig().getEnvIsReadonly()) return false;

        if (StaticSettings.useDebugDirectory()) {
            log.info("Full-text index will be rebuilt. Debug directory is used.");
            return true;
        }

        if (!StaticSettings.ignoreVersion()) {
            String version = Settings.get(internalSettings, TEXT_INDEX_VERSION);

            if ((version != null) && version.equalsIgnoreCase(textIndexMetaData.getVersionLabel())) {
                // A missing or unparsable stored number stays at -1, which never equals
                // `INDEX_VERSION` and so forces a rebuild.
                int currentInternalVersion = -1;
                try {
                    String internalVersion = Settings.get(internalSettings, TEXT_INDEX_VERSION_INTERNAL);
                    if (internalVersion != null) {
                        currentInternalVersion = Integer.parseInt(internalVersion);
                    }
                } catch (NumberFormatException ignored) {
                }
                boolean needsToBeRebuilt = (currentInternalVersion != INDEX_VERSION);
                if (needsToBeRebuilt) {
                    log.info("Full-text index will be rebuilt. Internal version of index stored into settings different from the version provided in distribution." +
                            " Stored version : " + currentInternalVersion + ", version provided in distribution : " + INDEX_VERSION + ".");
                }
                return needsToBeRebuilt;
            } else if (version == null) {
                log.info("Full-text index will be rebuilt. No information about previous version of text index is stored into settings.");
            } else {
                log.info("Full-text index will be rebuilt. Text index version stored in settings and version provided in distribution are different." +
                        " Stored version : " + version + ", version provided in distribution : " + textIndexMetaData.getVersionLabel() + ".");
            }

            return true;
        }
        return false;
    }

    /**
     * Must run after construction, because it swaps in the real booster and then submits the scans
     * for unindexed and obsolete documents.
     */
    public void init() {
        documentBooster = (DocumentBooster) ServiceLocator.getBean("issueScoreBooster");
        queueUnindexedDocuments();
        queueDeletionOfObsoleteDocuments();
        if (log.isDebugEnabled()) {
            log.debug("Inited successfully.");
        }
    }

    /**
     * Closes only the environment. Stopping jobs is left to `finish`.
     */
    public void close() {
        environment.close();
    }

    /**
     * Signal to finish any outstanding batch indexation jobs.
     */
    protected void finish() {
        // fail quickly
        isFinished = true;
        cancelAll();
        // give some time to finish
        waitForAll(Duration.ofMinutes(1));
    }

    /**
     * Walks the environment directory recursively and sums the sizes of its files. Files that
     * cannot be visited are logged and skipped, and only a failure of the walk itself becomes a
     * `RuntimeException`.
     */
    @Override
    public long getStoreSize() {
        try {
            DirectorySizeFileVisitor visitor = new DirectorySizeFileVisitor();
            Files.walkFileTree(Path.of(environment.getLocation()), visitor);
            return visitor.getSize();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /*
     * Index manager API
     */

    public abstract void clearIndex();

    @Override
    public void reindex() {
        submit(new ReindexJob(this));
    }

    /**
     * Builds a new exclusion group object on each call, always with the same class-name label, and
     * starts the job from 0.
     */
    public void queueUnindexedDocuments() {
        LocalJob job = new QueueNotIndexedDocumentsJob(this, 0);
        JobExclusionGroup exclusionGroup = new JobExclusionGroup(QueueNotIndexedDocumentsJob.class.getSimpleName());
        submitExclusively(job, exclusionGroup);
    }

    @Override
    public long getUpdatedTs() {
        return lastEntryUpdated.get();
    }

    /**
     * The increment is atomic, so concurrent callers each receive a distinct value, one above the
     * previous.
     */
    @Override
    public long incUpdatedTs() {
        return lastEntryUpdated.incrementAndGet();
    }

    public void queueDeletionOfObsoleteDocuments() {
        LocalJob job = new QueueDeletionOfObsoleteDocuments(this, 0);
        JobExclusionGroup exclusionGroup = new JobExclusionGroup(QueueDeletionOfObsoleteDocuments.class.getSimpleName());
        submitExclusively(job, exclusionGroup);
    }

    /**
     * A cache hit with an equal stamp means this version is already indexed. For example, with the
     * cache holding A→42, `indexDocument(A, 42)` does nothing while `indexDocument(A, 43)` queues
     * A. A cache miss always queues.
     */
    public void indexDocument(@NotNull EntityId id, long textUpdated) {
        // skip the document if it was already indexed with the same textUpdated timestamp
        Long lastTextUpdated = lastTextIndexUpdatedCache.tryKey(id);

        if (lastTextUpdated == null || lastTextUpdated != textUpdated) {
            updatePendingDocumentsQueue(id, textUpdated);
        }
    }

    /**
     * The null value marks a deletion and replaces any indexing request for the same id that is
     * still waiting.
     */
    public void deleteDocument(@NotNull EntityId id) {
        updatePendingDocumentsQueue(id, null);
    }

    @Override
    public int pendingDocs() {
        // `getPendingJobCount` is read outside the lock, so the sum is a snapshot and can be
        // slightly out of date.
        int pendingJobs = getPendingJobCount();
        synchronized (pendingDocuments) {
            return pendingDocuments.size() + pendingJobs;
        }
    }

    /**
     * Counts queued documents only. The batch job uses it to size its flush interval.
     */
    int localPendingDocs() {
        synchronized (pendingDocuments) {
            return pendingDocuments.size();
        }
    }

    /**
     * First queues a scan for unindexed documents, then waits for a chain of tracker jobs to
     * report an empty queue. It throws if that does not happen within one minute or if the waiting
     * thread is interrupted.
     */
    public void waitForPendingDocs() {
        queueUnindexedDocuments();
        CountDownLatch latch = new CountDownLatch(1);
        waitForPendingDocsRecursively(latch);
        try {
            final boolean finished = latch.await(1, TimeUnit.MINUTES);
            if (!finished) {
                throw new RuntimeException("Timeout waiting for pending documents to be indexed");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each tracker runs 100 ms after submission at the lowest priority. While documents remain, it
     * submits the next tracker, so only one tracker per call is waiting at any time.
     */
    private void waitForPendingDocsRecursively(CountDownLatch latch) {
        LocalJob trackerJob = new LocalJob() {
            @Override
            public @NotNull JobPriority getPriority() {
                return JobPriority.LOWEST;
            }

            @Override
            public void execute() {
                int pendingDocs;
                synchronized (pendingDocuments) {
                    // A suspended queue will not drain, so the wait is released instead of running
                    // until the timeout.
                    if (isSuspended) {
                        latch.countDown();
                        return;
                    }
                    pendingDocs = pendingDocuments.size();
                }
                if (pendingDocs == 0) {
                    latch.countDown();
                } else {
                    TextIndexManagerBase.this.getLogger().trace(() -> "Waiting for " + pendingDocs + " pending documents to be indexed");
                    waitForPendingDocsRecursively(latch);
                }
            }
        };
        submitDelayed(trackerJob, JobDelay.Companion.inMillis(100));
    }

    /**
     * Newly queued documents are not indexed in this state until indexing is resumed.
     */
    @Override
    public void suspendIndexing() {
        // Because `getNextDocument` checks the flag under this same monitor, no document is taken
        // after this returns. A running job stops at its next fetch and commits what it has
        // already processed.
        synchronized (pendingDocuments) {
            isSuspended = true;
        }
    }

    @Override
    public void resumeIndexing() {
        // The check and the flag change happen under the lock, but the job is submitted outside
        // it.
        boolean queueTheJob;
        synchronized (pendingDocuments) {
            queueTheJob = !pendingDocuments.isEmpty();
            isSuspended = false;
        }
        if (queueTheJob) {
            queueBatchIndexingJobImmediate();
        }
    }

    public boolean isSuspended() {
        synchronized (pendingDocuments) {
            return isSuspended;
        }
    }

    @Override
    public void prepareBackup() {
    }

    @Override
    public boolean getUseRussianStemmer() {
        return stemRussian;
    }

    /**
     * The language is touched only when the flag changes, so adds and removes on the analyzers
     * stay paired. Every stemmer setter below follows this same pattern.
     */
    @Override
    public void setUseRussianStemmer(boolean stemming) {
        if (stemRussian != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.RUSSIAN);
            stemRussian = stemming;
        }
    }

    @Override
    public boolean getUseGermanStemmer() {
        return stemGerman;
    }

    @Override
    public void setUseGermanStemmer(boolean stemming) {
        if (stemGerman != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.GERMAN);
            stemGerman = stemming;
        }
    }

    @Override
    public boolean getUseFrenchStemmer() {
        return stemFrench;
    }

    @Override
    public void setUseFrenchStemmer(boolean stemming) {
        if (stemFrench != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.FRENCH);
            stemFrench = stemming;
        }
    }

    @Override
    public boolean getUseSpanishStemmer() {
        return stemSpanish;
    }

    @Override
    public void setUseSpanishStemmer(boolean stemming) {
        if (stemSpanish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.SPANISH);
            stemSpanish = stemming;
        }
    }

    @Override
    public boolean getUsePortugueseStemmer() {
        return stemPortuguese;
    }

    @Override
    public void setUsePortugueseStemmer(boolean stemming) {
        if (stemPortuguese != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.PORTUGUESE);
            stemPortuguese = stemming;
        }
    }

    @Override
    public boolean getUseItalianStemmer() {
        return stemItalian;
    }

    @Override
    public void setUseItalianStemmer(boolean stemming) {
        if (stemItalian != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.ITALIAN);
            stemItalian = stemming;
        }
    }

    @Override
    public boolean getUseDutchStemmer() {
        return stemDutch;
    }

    @Override
    public void setUseDutchStemmer(boolean stemming) {
        if (stemDutch != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.DUTCH);
            stemDutch = stemming;
        }
    }

    @Override
    public boolean getUseFinnishStemmer() {
        return stemFinnish;
    }

    @Override
    public void setUseFinnishStemmer(boolean stemming) {
        if (stemFinnish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.FINNISH);
            stemFinnish = stemming;
        }
    }

    @Override
    public boolean getUseSwedishStemmer() {
        return stemSwedish;
    }

    @Override
    public void setUseSwedishStemmer(boolean stemming) {
        if (stemSwedish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.SWEDISH);
            stemSwedish = stemming;
        }
    }

    @Override
    public boolean getUseNorwegianStemmer() {
        return stemNorwegian;
    }

    @Override
    public void setUseNorwegianStemmer(boolean stemming) {
        if (stemNorwegian != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.NORWEGIAN);
            stemNorwegian = stemming;
        }
    }

    @Override
    public boolean getUseDanishStemmer() {
        return stemDanish;
    }

    @Override
    public void setUseDanishStemmer(boolean stemming) {
        if (stemDanish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.DANISH);
            stemDanish = stemming;
        }
    }

    @Override
    public boolean getUsePolishStemmer() {
        return stemPolish;
    }

    @Override
    public void setUsePolishStemmer(boolean stemming) {
        if (stemPolish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.POLISH);
            stemPolish = stemming;
        }
    }

    @Override
    public boolean getUseCzechStemmer() {
        return stemCzech;
    }

    @Override
    public void setUseCzechStemmer(boolean stemming) {
        if (stemCzech != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.CZECH);
            stemCzech = stemming;
        }
    }

    @Override
    public boolean getUseGreekStemmer() {
        return stemGreek;
    }

    @Override
    public void setUseGreekStemmer(boolean stemming) {
        if (stemGreek != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.GREEK);
            stemGreek = stemming;
        }
    }

    @Override
    public boolean getUseLatvianStemmer() {
        return stemLatvian;
    }

    @Override
    public void setUseLatvianStemmer(boolean stemming) {
        if (stemLatvian != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.LATVIAN);
            stemLatvian = stemming;
        }
    }

    @Override
    public boolean getUseArabicStemmer() {
        return stemArabic;
    }

    @Override
    public void setUseArabicStemmer(boolean stemming) {
        if (stemArabic != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.ARABIC);
            stemArabic = stemming;
        }
    }

    @Override
    public boolean getUseUkrainianStemmer() {
        return stemUkrainian;
    }

    @Override
    public void setUseUkrainianStemmer(boolean stemming) {
        if (stemUkrainian != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.UKRAINIAN);
            stemUkrainian = stemming;
        }
    }

    @Override
    public boolean getUseHungarianStemmer() {
        return stemHungarian;
    }

    @Override
    public void setUseHungarianStemmer(boolean stemming) {
        if (stemHungarian != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.HUNGARIAN);
            stemHungarian = stemming;
        }
    }

    @Override
    public boolean getUseTurkishStemmer() {
        return stemTurkish;
    }

    @Override
    public void setUseTurkishStemmer(boolean stemming) {
        if (stemTurkish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.TURKISH);
            stemTurkish = stemming;
        }
    }

    @Override
    public boolean getUseChineseStemmer() {
        return stemChinese;
    }

    @Override
    public void setUseChineseStemmer(boolean stemming) {
        if (stemChinese != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.CHINESE);
            stemChinese = stemming;
        }
    }

    @Override
    public boolean getUseJapaneseStemmer() {
        return stemJapanese;
    }

    @Override
    public void setUseJapaneseStemmer(boolean stemming) {
        if (stemJapanese != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.JAPANESE);
            stemJapanese = stemming;
        }
    }

    @Override
    public boolean getUseKoreanStemmer() {
        return stemKorean;
    }

    @Override
    public void setUseKoreanStemmer(boolean stemming) {
        if (stemKorean != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.KOREAN);
            stemKorean = stemming;
        }
    }

    @NotNull
    public TextIndexMetaData getMetaData() {
        return textIndexMetaData;
    }

    public TextIndexEntityMetaData getEntityMetaData(@NotNull Entity entity) {
        String entityType = entity.getType();
        return getEntityMetaData(entityType);
    }

    @NotNull
    public TextIndexEntityMetaData getEntityMetaData(String entityType) {
        TextIndexMetaData metaData = getMetaData();
        TextIndexEntityMetaData emd = metaData.getEntityMetaData(entityType);

        if (emd == null) {
            throw new RuntimeException("No text index metadata for entity type " + entityType);
        }

        return emd;
    }

    public PersistentEntityStoreImpl getPersistentStore() {
        return store;
    }

    @NotNull
    public TransientEntityStore getTransientStore() {
        return transientStore;
    }

    public GenericAnalyzer getQueryAnalyzer() {
        return queryAnalyzer;
    }

    public GenericAnalyzer getTextAnalyzer() {
        return textAnalyzer;
    }

    /*
     * Inner logic
     */

    public String getLocation() {
        return environment.getLocation();
    }

    @NotNull
    public DocumentBooster getDocumentBooster() {
        return documentBooster;
    }

    public long getPollNewDocsEach() {
        return StaticSettings.getPollNewDocsEach();
    }

    public long getPollDeletedDocsEach() {
        return StaticSettings.getPollDeletedDocsEach();
    }

    public long getLastTextIndexUpdated() {
        return lastTextIndexUpdated;
    }

    public abstract long totalDocs();

    /**
     * Emptying the cache ensures that documents indexed before the clear are not skipped as
     * already indexed when they are queued again.
     */
    public void clearIndexImpl() {
        lastTextIndexUpdatedCache.clear();
    }

    /**
     * Called by the batch job for each non-deleted entity that still exists, using the writer from
     * `getIndexWriter`.
     */
    public abstract void indexDocumentImpl(@NotNull IndexWriter env, @NotNull Entity entity,
                                           @NotNull TextIndexEntityMetaData emd) throws Exception;

    /**
     * Called just before `commit` with the highest textUpdated value of the batch.
     * `readLastIndexedTs` returns the persisted value that the next batch starts from.
     */
    public abstract void updateLastIndexedTs(@NotNull IndexWriter env, long ts) throws Exception;

    public abstract long readLastIndexedTs() throws Exception;

    public abstract void deleteDocumentImpl(@NotNull IndexWriter env, @NotNull EntityId id) throws Exception;

    public abstract void queueDeletionOfObsoleteDocuments(@NotNull StoreTransaction txn);

    /**
     * The batch job uses this single writer for flush, commit and rollback. `reInitIndexWriter` is
     * called after a rollback, and `updateIndexReader` after each flush and after the commit.
     */
    protected abstract IndexWriter getIndexWriter();

    protected abstract void reInitIndexWriter() throws IOException;

    protected abstract void updateIndexReader() throws IOException;

    /**
     * The setters are chained on the config of the environment passed in. The constructor calls
     * this before opening any store.
     */
    private static void adjustEnvironmentSettings(@NotNull final Environment environment) {
        environment.getEnvironmentConfig().
            setGcFilesDeletionDelay(StaticSettings.getFilesDeletionDelay()).
            setEnvMonitorTxnsTimeout(StaticSettings.getTextIndexTxnTimeout());
    }

    private void addRemoveAnalyzerLanguage(boolean stemming, @NotNull String language) {
        if (stemming) {
            queryAnalyzer.addLanguage(language);
            textAnalyzer.addLanguage(language);
        } else {
            queryAnalyzer.removeLanguage(language);
            textAnalyzer.removeLanguage(language);
        }
    }

    /**
     * When the queue was empty, a deferred job is scheduled so that a burst of changes is indexed
     * together. When it was not empty, a job is assumed to be pending, unless
     * `lastTextIndexUpdated` is older than the maximum transaction duration. For example, after a
     * failure resets that value to 0, every enqueue into a non-empty queue submits an immediate
     * job.
     */
    private void updatePendingDocumentsQueue(@NotNull EntityId id, @Nullable Long textUpdated) {
        boolean queueTimedJob;
        synchronized (pendingDocuments) {
            queueTimedJob = pendingDocuments.isEmpty();
            pendingDocuments.put(id, textUpdated);
        }
        if (queueTimedJob) {
            queueBatchIndexingJobDeferred();
        } else {
            // In certain set of conditions index queue can be very big. It could be that last batch indexing
            // job was queued very long time ago, and some documents were added to the queue meanwhile.
            // In such a case we need to queue a new batch indexing job immediately.
            if (System.currentTimeMillis() - lastTextIndexUpdated > StaticSettings.getMaxIndexingTxnDuration()) {
                queueBatchIndexingJobImmediate();
            }
        }

    }

    /**
     * The job is created before the count check. The `onFinished` callback is registered before
     * submit so that the counter is decremented when the job ends, whether it succeeded or failed.
     */
    private void queueBatchIndexingJobImmediate() {
        LocalJob job = createBatchIndexingJob();
        if (batchIndexingJobCount.get() > BATCH_INDEXING_JOB_MAX_COUNT) return;
        job.setOnFinished(error -> {
            batchIndexingJobCount.decrementAndGet();
            return null;
        });
        submit(job);
        batchIndexingJobCount.incrementAndGet();
    }

    /**
     * The job is delayed by the maximum indexing transaction duration and is not counted in
     * `batchIndexingJobCount`.
     */
    private void queueBatchIndexingJobDeferred() {
        LocalJob job = createBatchIndexingJob();
        JobDelay delay = JobDelay.Companion.inMillis(StaticSettings.getMaxIndexingTxnDuration());
        submitDelayedExclusively(job, delay, batchIndexingExclusionGroup);
    }

    /**
     * Every batch job runs inside a `TransactionalTextIndexJob` wrapper.
     */
    private LocalJob createBatchIndexingJob() {
        return new TransactionalTextIndexJob(new BatchIndexingJob());
    }

    /**
     * `tryLock` makes an overlapping job return at once instead of waiting. Its documents stay
     * queued, and the running job either drains them or requeues itself when it finishes.
     */
    private final class BatchIndexingJob extends LocalJob {
        @Override
        public void execute() {
            // There must be no more than one batch indexing job running at the same time.
            // Two jobs can be executed at the same time because these are two
            // different nested jobs: one is timed delayed, and another is immediate start job
            if (processingMonitor.tryLock()) {
                try {
                    executeExclusively();
                } finally {
                    processingMonitor.unlock();
                }
            }
        }

        private void executeExclusively() {
            // Stop processing texts after 15 mins of continuous indexing
            // in order to commit a part of them into the index.
            long commitInterval = 15 * 60 * 1000;

            // Holders of the write lock are blocked while documents are indexed.
            Lock lock = batchIndexStepLock.readLock();
            lock.lock();
            try {
                // The first document is taken before the writer is touched, so an empty or
                // suspended queue returns without a commit.
                Map.Entry<EntityId, Long> doc = getNextDocument();
                if (doc != null) {
                    List<Map.Entry<EntityId, Long>> txnDocuments = new ArrayList<>();
                    try {
                        long flushInterval = StaticSettings.getMaxIndexingTxnDuration();
                        // Starting from the persisted timestamp means the value written at commit
                        // never moves backwards.
                        long maxUpdated = readLastIndexedTs();
                        IndexWriter indexingWriter = getIndexWriter();
                        boolean wasEx = false;
                        long flushStarted = System.currentTimeMillis();
                        long jobStarted = flushStarted;
                        int docsIndexed = 0;
                        try {
                            TransientStoreSession session = getTransientStore().getThreadSession();
                            do {
                                if (session != null) {
                                    // The thread session is reverted before each document, so
                                    // every entity is read after a reset. A null session means
                                    // existing entities are treated as missing.
                                    session.revert();
                                }
                                txnDocuments.add(doc);
                                EntityId entityId = doc.getKey();
                                // The cache entry is dropped before the document is handled. A
                                // failure therefore leaves no stale entry that would make
                                // `indexDocument` skip the document later.
                                lastTextIndexUpdatedCache.remove(entityId);
                                Long textUpdated = doc.getValue();

                                if (textUpdated == null) {
                                    deleteDocumentImpl(indexingWriter, entityId);
                                } else {
                                    Entity entity = null;
                                    // A removed entity leaves `entity` null. The document has
                                    // already been taken from the queue, so it is neither indexed
                                    // nor deleted in this pass.
                                    try {
                                        entity = (session != null ? session.getEntity(entityId) : null);
                                    } catch (EntityRemovedInDatabaseException notFound) {
                                        // safe way to check if an entity is deleted is to catch an exception
                                    }
                                    if (entity != null) {
                                        indexDocumentImpl(indexingWriter, entity, getEntityMetaData(entity));
                                        // The cache stores the entity's current stamp, while
                                        // `maxUpdated` advances by the queued value.
                                        lastTextIndexUpdatedCache.cacheObject(entityId, QueueNotIndexedDocumentsJob.Companion.getTextUpdated(entity));
                                        maxUpdated = Math.max(maxUpdated, textUpdated);
                                    }
                                }

                                // The clock is read only once every 100 documents. Flushes make
                                // progress visible through the reader, but only the final commit
                                // makes it durable.
                                if (txnDocuments.size() % 100 == 0) {
                                    long currentTime = System.currentTimeMillis();
                                    long flushDuration = currentTime - flushStarted;
                                    if (flushDuration > flushInterval) {
                                        indexingWriter.flush();
                                        updateIndexReader();
                                        flushStarted = currentTime;

                                        // Enlarge the flush interval when the progress since the last flush is
                                        // small relative to the number of pending documents.
                                        int pendingDocs = localPendingDocs();
                                        // Worked example: with 1000 documents taken, 900 at the
                                        // last flush and 9000 pending, the progress is
                                        // 1000·100/10000 = 10 deci-percent. The multiplier is then
                                        // 100/10 = 10, so the interval becomes ten times the base.
                                        // Progress of 10% or more gives a multiplier of 1, and no
                                        // progress is clamped to give 100.
                                        if (pendingDocs > 100) {
                                            // DeciPercent stands for deci-percent of progress of indexing i.e.
                                            // 0.1% is 1 per mille
                                            long docsDeciPercentIndexed = 1000L *
                                                    (txnDocuments.size() - docsIndexed) / (pendingDocs + txnDocuments.size());
                                            int flushIntervalMultiplier =
                                                    (int) Math.max(1L, 100 / Math.max(docsDeciPercentIndexed, 1L));
                                            flushInterval = flushIntervalMultiplier * StaticSettings.getMaxIndexingTxnDuration();
                                        } else {
                                            flushInterval = StaticSettings.getMaxIndexingTxnDuration();
                                        }
                                        docsIndexed = txnDocuments.size();
                                    }

                                    // Documents not yet taken stay in the queue, and the check
                                    // after the commit submits a follow-up job for them.
                                    if ((currentTime - jobStarted) > commitInterval) {
                                        break;
                                    }
                                }

                                doc = getNextDocument();
                            } while (doc != null);
                        } catch (Throwable t) {
                            log.error("Error indexing documents", t);
                            wasEx = true;
                            throw t;
                        } finally {
                            // On failure, the uncommitted changes are discarded and the writer is
                            // rebuilt. On success, the timestamp is stored before `commit` so that
                            // both are made durable together, and `lastTextIndexUpdated` only ever
                            // rises here.
                            if (wasEx) {
                                indexingWriter.rollback();
                                reInitIndexWriter();
                            } else {
                                updateLastIndexedTs(indexingWriter, maxUpdated);
                                indexingWriter.commit();
                                if (maxUpdated > lastTextIndexUpdated) {
                                    lastTextIndexUpdated = maxUpdated;
                                }
                                updateIndexReader();
                            }
                        }
                        // A job that stopped because of the time limit, or that saw new documents
                        // arrive, immediately queues another job.
                        boolean queueTheJob;
                        synchronized (pendingDocuments) {
                            queueTheJob = !pendingDocuments.isEmpty();
                        }
                        if (queueTheJob) {
                            queueBatchIndexingJobImmediate();
                        }
                    } catch (Throwable t) {
                        // Don't log errors of a finished job
                        if (!isFinished()) {
                            log.error("Failed to index " + txnDocuments.size() + " documents", t);
                        }
                        // restore pending documents & schedule re-indexing of the documents whose transaction failed
                        synchronized (pendingDocuments) {
                            // The documents of the failed transaction go back into the queue. A
                            // key that was queued again meanwhile keeps its newer request.
                            for (Map.Entry<EntityId, Long> txnDoc : txnDocuments) {
                                // `putIfAbsent` appends the reinserted keys after the entries
                                // already in the queue, so they are retried later in order.
                                pendingDocuments.putIfAbsent(txnDoc.getKey(), txnDoc.getValue());
                            }
                        }
                        // The whole cache is cleared because some of its entries may describe work
                        // that was never committed. Resetting the timestamp to 0 makes
                        // `updatePendingDocumentsQueue` submit immediate jobs until a commit
                        // succeeds.
                        lastTextIndexUpdatedCache.clear();
                        lastTextIndexUpdated = 0;
                        // also re-schedule the running job on failure
                        queueBatchIndexingJobDeferred();
                    }
                }
            } finally {
                // Released on every path, including an empty queue and a failed batch, so writers
                // of `batchIndexStepLock` are never blocked indefinitely.
                lock.unlock();
            }
        }

        // Returns one document from pendingDocuments queue. Returns null if
        // the queue is empty at the present moment or isSuspended flag is set.
        @Nullable
        private Map.Entry<EntityId, Long> getNextDocument() {
            // Takes the entry that was inserted first. Returning null while suspended ends the
            // loop early, even when the queue is not empty.
            synchronized (pendingDocuments) {
                if (!isSuspended) {
                    Iterator<Map.Entry<EntityId, Long>> it = pendingDocuments.entrySet().iterator();
                    if (it.hasNext()) {
                        Map.Entry<EntityId, Long> next = it.next();
                        pendingDocuments.remove(next.getKey());
                        return next;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Accumulates file sizes for a single walk. Its plain field is meant to be used by one walking
     * thread only.
     */
    private static class DirectorySizeFileVisitor extends SimpleFileVisitor<Path> {
        private long size = 0L;

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            size += attrs.size();
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            log.error("Failed to visit " + file + ": " + exc);
            return FileVisitResult.CONTINUE;
        }

        public long getSize() {
            return size;
        }
    }

    final static String ENTIRE_DOCUMENT_FIELD = "entire_doc";
    final static String ENTIRE_DOCUMENT_SIMILARITY_FIELD = "entire_doc_similarity";

    public static final String ENTIRE_DOCUMENT_REVERSED_FIELD = "entire_doc_reversed";
    public static final String ENTIRE_DOCUMENT_SIMILARITY_REVERSED_FIELD = "entire_doc_reversed_similarity";

    public final static String ENTIRE_DOCUMENT_EXACT_MATCH_FIELD = "entire_doc_exact_match";
    static final int ENTIRE_DOCUMENT_EXACT_MATCH_FIELD_COUNT = 4;
    public static final String ENTIRE_DOCUMENT_EXACT_MATCH_FILTER_FIELD = "entire_doc_exact_match_filter";
    final static String ENTIRE_DOCUMENT_EXACT_MATCH_FILTER_FIELD2 = "entire_doc_exact_match_filter2";
    final static String ENTIRE_DOCUMENT_EXACT_MATCH_FILTER_FIELD4 = "entire_doc_exact_match_filter4";
}
