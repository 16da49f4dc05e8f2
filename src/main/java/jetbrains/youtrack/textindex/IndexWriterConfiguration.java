package jetbrains.youtrack.textindex;

import jetbrains.youtrack.textindex.analysis.GenericAnalyzer;

import org.apache.lucene.index.IndexWriterConfig;
import org.jetbrains.annotations.NotNull;

public final class IndexWriterConfiguration {

    private IndexWriterConfiguration() {
    }

    /**
     * For the disk index: opens the existing index or creates an empty one.
     */
    @NotNull
    public static IndexWriterConfig getIndexWriterConfig(@NotNull GenericAnalyzer analyzer) {
        final IndexWriterConfig config = new IndexWriterConfig(analyzer);
        config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        return config;
    }

    /**
     * For the one-document in-memory index, which is always new.
     */
    @NotNull
    public static IndexWriterConfig getRAMIndexWriterConfig(@NotNull GenericAnalyzer analyzer) {
        final IndexWriterConfig config = new IndexWriterConfig(analyzer);
        config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        return config;
    }
}
