package jetbrains.youtrack.textindex;

import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;

/**
 * Frozen field types of the text index documents. Norms are kept only where scores use them.
 */
public final class Fields {
    public static final FieldType ID_FIELD_TYPE = type(true, false, IndexOptions.DOCS, true);
    public static final FieldType TYPE_FIELD_TYPE = type(false, false, IndexOptions.DOCS, true);
    public static final FieldType TIME_STAMP_FILTER_FIELD_TYPE = type(true, false, IndexOptions.NONE, true);
    // Phrase queries and MoreLikeThis need positions.
    public static final FieldType TEXT_FIELD_TYPE = type(false, true, IndexOptions.DOCS_AND_FREQS_AND_POSITIONS, false);
    public static final FieldType EXTRA_TEXT_FIELD_TYPE = type(false, true, IndexOptions.DOCS_AND_FREQS_AND_POSITIONS, false);
    // Exact match queries are FILTER clauses, so these fields are never scored.
    public static final FieldType EXACT_MATCH_PHRASE_FIELD_TYPE = type(false, true, IndexOptions.DOCS_AND_FREQS_AND_POSITIONS, true);
    public static final FieldType EXACT_MATCH_FILTER_FIELD_TYPE = type(false, true, IndexOptions.DOCS, true);

    private Fields() {
    }

    private static FieldType type(boolean stored, boolean tokenized, IndexOptions indexOptions, boolean omitNorms) {
        final FieldType type = new FieldType();
        type.setStored(stored);
        type.setTokenized(tokenized);
        type.setIndexOptions(indexOptions);
        type.setOmitNorms(omitNorms);
        type.freeze();
        return type;
    }
}
