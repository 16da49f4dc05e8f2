/*
 * Finds indexed entities of the target type whose text resembles a caller-supplied map of field
 * names to text, rather than an existing stored entity. On iteration it keeps only the map's
 * fields that the target type indexes and does not exclude from similarity, and builds one
 * MoreLikeThis clause per nonempty value through the inherited createSimilarQuery. The clauses are
 * joined as SHOULD alternatives and run as a HitsEntityIterator capped at MAX_RESULTS. The handle
 * encodes the threshold, every map entry and the target type, so different inputs get different
 * handles.
 */
package jetbrains.youtrack.textindex;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterableHandle;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.iterate.EntityIteratorBase;
import jetbrains.youtrack.api.textindex.TextIndexEntityMetaData;
import jetbrains.youtrack.spring.controller.BeanContainer;
import jetbrains.youtrack.textindex.analysis.GenericAnalyzer;

import org.apache.lucene.search.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimilarEntitiesByFiledNamesEntityIterable extends SimilarEntitiesIterable {

    /**
     * Field name to raw text to match. Keys that the target type does not index are dropped at
     * query time, and null or empty values contribute no clause.
     */
    @NotNull
    private final Map<String, String> fieldValues;

    public SimilarEntitiesByFiledNamesEntityIterable(@NotNull TextSearcherImpl textSearcher,
                                                     int entityTypeId,
                                                     @NotNull String targetEntityType,
                                                     @Nullable Float threshold,
                                                     @NotNull BeanContainer beanContainer,
                                                     @Nullable Map<EntityId, Float> entityIdScoreMap,
                                                     @NotNull Map<String, String> fieldValues) {
        super(textSearcher, entityTypeId, targetEntityType, threshold, beanContainer, entityIdScoreMap);
        this.fieldValues = fieldValues;
    }

    @NotNull
    @Override
    protected EntityIterableHandle getHandleImpl() {
        // Both toString and hashCode walk the map's entries in its iteration order, so the handle
        // depends on that order as well as on the entries themselves.
        return new HitsEntityIterableHandleBase(getStore(), textSearcher) {

            @Override
            public void toString(@NotNull StringBuilder builder) {
                super.toString(builder);
                builder.append("similar-fields-");
                // A null threshold is printed as "null" here, while hashCode applies nothing for
                // it; both still emit the following delimiter.
                builder.append(threshold);
                builder.append('-');
                for (Map.Entry<String, String> fieldValue : fieldValues.entrySet()) {
                    builder.append(fieldValue.getKey());
                    builder.append('-');
                    builder.append(fieldValue.getValue());
                    builder.append('-');
                }
                builder.append(targetEntityTypeName);
            }

            @Override
            public void hashCode(@NotNull final EntityIterableHandleHash hash) {
                hash.apply("similar-fields-");
                if (threshold != null) {
                    hash.apply(Float.toString(threshold));
                }
                hash.applyDelimiter();
                for (Map.Entry<String, String> fieldValue : fieldValues.entrySet()) {
                    hash.apply(fieldValue.getKey());
                    hash.applyDelimiter();
                    hash.apply(fieldValue.getValue());
                    hash.applyDelimiter();
                }
                hash.apply(targetEntityTypeName);
            }
        };
    }

    protected EntityIterator doGetIterator(TransientStoreSession session) {
        // Metadata is looked up once, outside the supplier handed to optimisticGetIterator; the
        // field set and the analyzer are computed inside it on each run.
        final TextIndexEntityMetaData entityMetaData = textSearcher.getTextIndexManager().getEntityMetaData(targetEntityTypeName);
        return optimisticGetIterator(10, () -> {
            // Allowed fields are the indexed names, minus the similarity-ignored ones, intersected
            // with the map keys. Example: indexed {summary, description, comments}, ignored
            // {comments}, map keys {summary, tag} gives {summary}.
            final Set<String> allowedFields = new HashSet<>(Arrays.asList(entityMetaData.getFieldNames()));
            allowedFields.removeAll(textSearcher.getTextIndexManager().getSimilarityIgnoredFields(entityMetaData.getEntityType()));
            final GenericAnalyzer analyzer = textSearcher.getTextAnalyzer();
            allowedFields.retainAll(fieldValues.keySet());

            return textSearcher.executeSearch(indexSearcher -> {
                // The query starts null and grows one field at a time. Passing false to
                // createSimilarQuery adds no entire-document phrase clauses, and a field whose
                // text yields fewer than the minimum number of tokens adds nothing.
                Query query = null;
                for (String fieldName : allowedFields) {
                    String fieldText = fieldValues.get(fieldName);
                    if (fieldText != null && !fieldText.isEmpty()) {
                        query = createSimilarQuery(indexSearcher, analyzer, query, fieldName, fieldText, false);
                    }
                }
                // If no field contributed a clause, the empty iterator is returned without
                // searching. Passing this as the converter makes hits go through getId, which
                // keeps only the configured entity type.
                if (query != null) {
                    return new HitsEntityIterator(this, indexSearcher, query, textSearcher.getCancellingPolicy(), targetEntityTypeName, this, null, false, threshold, MAX_RESULTS, entityIdScoreMap);
                }
                return EntityIteratorBase.EMPTY;
            });
        });
    }
}
