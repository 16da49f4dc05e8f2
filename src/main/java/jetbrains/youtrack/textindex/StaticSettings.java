package jetbrains.youtrack.textindex;

import java.util.Arrays;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Settings of the text index, read from system properties on every call, so a change applies to
 * the next use. Lists are comma-separated and come back sorted, ready for binary search.
 */
public final class StaticSettings {

    @NonNls
    private static final String PREFIX = "jetbrains.youtrack.textindex.";

    private StaticSettings() {
    }

    /** Queued documents wait for resumeIndexing(). Default false. */
    public static boolean startSuspended() {
        return flag("startSuspended", false);
    }

    /** Rebuilds the index on every start. Default false. */
    public static boolean useDebugDirectory() {
        return flag("useDebugDirectory", false);
    }

    /** Skips the index version check on start. Default false. */
    public static boolean ignoreVersion() {
        return flag("ignoreVersion", false);
    }

    /** Lets checkIndex() run Lucene's index check. Default false. */
    public static boolean checkIndexOnError() {
        return flag("checkIndexOnError", false);
    }

    /** Keeps the index in memory only. Default false. */
    public static boolean useRAMDirectory() {
        return flag("useRAMDirectory", false);
    }

    /** Stored with the index; a change rebuilds it. Default false. */
    public static boolean usePatriciaAsVFSDefaultTree() {
        return flag("usePatriciaAsVFSDefaultTree", false);
    }

    /** Enables 'single-quoted' exact match search. Default true. */
    public static boolean getExactMatchAllowed() {
        return flag("exactMatchAllowed", true);
    }

    public static boolean isTextIndexCachedResultsLifespanDefined() {
        return System.getProperty(PREFIX + "cachedResultsLifespan") != null;
    }

    /** Milliseconds that search results are kept; by default it depends on the index size. */
    public static long getTextIndexCachedResultsLifespan() {
        return Long.getLong(PREFIX + "cachedResultsLifespan", 1000L);
    }

    /** Queries the braces { } are dropped from. Default false. */
    public static boolean ignoreBraces() {
        return flag("ignoreBraces", false);
    }

    /** Milliseconds between runs of the job that queues unindexed documents; 0 (default) runs it at start only. */
    public static long getPollNewDocsEach() {
        return Long.getLong(PREFIX + "pollNewDocsEach", 0L);
    }

    /** Milliseconds between runs of the job that queues deleted documents; 0 (default) runs it at start only. */
    public static long getPollDeletedDocsEach() {
        return Long.getLong(PREFIX + "pollDeletedDocsEach", 0L);
    }

    /** Milliseconds that a batch of changes is collected before it is indexed, and between flushes. Default 500. */
    public static long getMaxIndexingTxnDuration() {
        return Long.getLong(PREFIX + "maxIndexingTxnDuration", 500L);
    }

    /** Milliseconds before the environment deletes files it no longer needs. Default 5000. */
    public static int getFilesDeletionDelay() {
        return Integer.getInteger(PREFIX + "filesDeletionDelay", 5000);
    }

    /** Milliseconds after which a transaction of the index environment is reported; 0 (default) never. */
    public static int getTextIndexTxnTimeout() {
        return Integer.getInteger(PREFIX + "txnTimeout", 0);
    }

    /** Stored with the index; a change rebuilds it. Default 65536. */
    public static int getVfsClusterSize() {
        return Integer.getInteger(PREFIX + "vfsClusterSize", 65536);
    }

    /** The shortest prefix a prefix query is shortened to. Default 3. */
    public static int getMinPrefixQueryLength() {
        return Integer.getInteger(PREFIX + "minPrefixQueryLength", 3);
    }

    /** How many one-entity indices matchesQuery keeps. Default 1000. */
    public static int getRAMIndicesCacheSize() {
        return Integer.getInteger(PREFIX + "ramIndicesCacheSize", 1000);
    }

    /** The boost of a match in a title field. Default 2. */
    public static float getTitleBoostFactor() {
        return Float.parseFloat(System.getProperty(PREFIX + "titleBoostFactor", "2"));
    }

    /** Megabytes of new index segments kept in memory; 0 (default) keeps none. */
    public static double getNRTCacheSizeMb() {
        return Double.parseDouble(System.getProperty(PREFIX + "nrtCacheSizeMb", "0"));
    }

    /** Stop words that are indexed and searched all the same. Default none. */
    @NotNull
    public static String[] getStopWordExceptions() {
        return list("stopWordExceptions");
    }

    /** Short names of projects whose issues get no exact match fields. Default none. */
    @NotNull
    public static String[] getExactMatchProjectExceptions() {
        return list("exactMatch.projectExceptions");
    }

    /** Short names of projects whose entities never match a query live. Default none. */
    @NotNull
    public static String[] getLiveUpdateProjectExceptions() {
        return list("liveUpdate.projectExceptions");
    }

    private static boolean flag(@NotNull String name, boolean defaultValue) {
        return Boolean.parseBoolean(System.getProperty(PREFIX + name, Boolean.toString(defaultValue)));
    }

    @NotNull
    private static String[] list(@NotNull String name) {
        final String value = System.getProperty(PREFIX + name, "");
        final String[] result = Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
        Arrays.sort(result);
        return result;
    }
}
