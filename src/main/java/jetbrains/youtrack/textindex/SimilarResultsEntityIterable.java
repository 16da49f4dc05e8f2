/*
 * Finds indexed entities similar to one existing stored entity, which is wrapped as an XdIssue.
 * Each allowed field's text is read through its extractor, markup is removed, and the text is
 * passed to createSimilarQuery with entire-document phrase clauses enabled. The joined query runs
 * as a HitsEntityIterator, and getId drops the source entity from the hits. The handle identifies
 * the search by threshold, target type and source entity id. Drafts contribute only title fields
 * unless TextUtils.isException holds for the issue.
 */
package jetbrains.youtrack.textindex;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterableHandle;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.iterate.EntityIteratorBase;
import jetbrains.youtrack.api.textindex.FieldTextExtractor;
import jetbrains.youtrack.api.textindex.TextIndexEntityMetaData;
import jetbrains.youtrack.api.textindex.TextIndexMetaData;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.spring.controller.BeanContainer;
import jetbrains.youtrack.textindex.analysis.GenericAnalyzer;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SimilarResultsEntityIterable extends SimilarEntitiesIterable {

    @NotNull
    private final PersistentEntityId id;

    SimilarResultsEntityIterable(@NotNull TextSearcherImpl textSearcher, @NotNull Entity entity, int entityTypeId, @NotNull String targetEntityType, @Nullable Float threshold, @NotNull BeanContainer beanContainer, @Nullable Map<EntityId, Float> entityIdScoreMap) {
        super(textSearcher, entityTypeId, targetEntityType, threshold, beanContainer, entityIdScoreMap);
        // The entity's id must be a PersistentEntityId, or the cast throws ClassCastException.
        this.id = (PersistentEntityId) entity.getId();
    }

    @NotNull
    @Override
    protected EntityIterableHandle getHandleImpl() {
        return new HitsEntityIterableHandleBase(getStore(), textSearcher) {

            @Override
            public void toString(@NotNull StringBuilder builder) {
                super.toString(builder);
                builder.append("similar-");
                builder.append(threshold);
                builder.append('-');
                builder.append(targetEntityTypeName);
                id.toString(builder);
            }

            @Override
            public void hashCode(@NotNull final EntityIterableHandleHash hash) {
                hash.apply("similar-");
                if (threshold != null) {
                    hash.apply(Float.toString(threshold));
                }
                hash.applyDelimiter();
                hash.apply(targetEntityTypeName);
                id.toHash(hash);
            }
        };
    }

    @Nullable
    @Override
    public EntityId getId(@NotNull Document doc) {
        // Applies the inherited type filter, then also returns null for the source entity so it
        // never matches itself.
        final EntityId entityId = super.getId(doc);
        return entityId != null && entityId.equals(id) ? null : entityId;
    }

    @Override
    protected EntityIterator doGetIterator(TransientStoreSession session) {
        // Resolves the source entity in the session that getIteratorImpl provides, which may be
        // the read-only one created for this call.
        return doGetIterator(session.getEntity(id));
    }

    private EntityIterator doGetIterator(Entity entity) {
        // Issue state, the syntax parser and the metadata are computed once, outside the supplier
        // given to optimisticGetIterator.
        final XdIssue issue = XdIssue.Companion.naturalWrap(entity);
        final boolean isException = TextUtils.isException(issue);
        final boolean isDraft = issue.isDraft();
        final TextIndexMetaData.SyntaxParser syntaxParser = textSearcher.getTextIndexManager().getMetaData().getSyntaxParser();
        final TextIndexEntityMetaData entityMetaData = textSearcher.getTextIndexManager().getEntityMetaData(entity);
        return optimisticGetIterator(10, () -> textSearcher.executeSearch(indexSearcher -> {
            // All indexed fields minus the similarity-ignored ones; unlike the field-map variant,
            // there is no intersection with caller input.
            final Set<String> allowedFields = new HashSet<>(Arrays.asList(entityMetaData.getFieldNames()));
            allowedFields.removeAll(textSearcher.getTextIndexManager().getSimilarityIgnoredFields(entityMetaData.getEntityType()));
            final GenericAnalyzer analyzer = textSearcher.getTextAnalyzer();
            Query query = null;
            for (String fieldName : allowedFields) {
                final FieldTextExtractor extractor = entityMetaData.getFieldTextExtractor(fieldName);
                // Every allowed field must have an extractor; a missing one aborts the whole
                // search with IllegalStateException.
                if (extractor == null) {
                    throw new IllegalStateException("No field text extractor for '" + fieldName + "'");
                }
                final boolean isTitleField = extractor.isTitleField();
                // A field is skipped only when the issue is a draft, the field is not a title
                // field and the exception check is false. Example: a draft's description is
                // skipped unless isException holds, while its title is always used.
                if (isDraft && !isTitleField && !isException) continue;

                // Null or empty text is skipped. Otherwise the metadata's syntax parser strips
                // markup before the text reaches the analyzer.
                String fieldText = TextIndexManagerImpl.getTextSafe(entity, extractor);
                if (fieldText != null && !fieldText.isEmpty()) {
                    fieldText = syntaxParser.removeMarkup(entity, fieldName, fieldText);
                    // Passing true adds the entire-document and title phrase clauses for this
                    // field's text.
                    query = createSimilarQuery(indexSearcher, analyzer, query, fieldName, fieldText, true);
                }
            }
            // If no field contributed, the empty iterator is returned without running a search.
            if (query != null) {
                return new HitsEntityIterator(this, indexSearcher, query, textSearcher.getCancellingPolicy(), targetEntityTypeName, this, null, false, threshold, MAX_RESULTS, entityIdScoreMap);
            }
            return EntityIteratorBase.EMPTY;
        }));
    }
}
