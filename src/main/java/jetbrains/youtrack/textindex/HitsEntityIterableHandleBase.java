package jetbrains.youtrack.textindex;

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase;

import org.jetbrains.annotations.NotNull;

/**
 * Handle of a text index search; it names the index, and subclasses add what they search for.
 */
public abstract class HitsEntityIterableHandleBase extends EntityIterableHandleBase {

    @NotNull
    private final TextSearcherImpl textSearcher;

    public HitsEntityIterableHandleBase(@NotNull PersistentEntityStoreImpl store, @NotNull TextSearcherImpl textSearcher) {
        super(store);
        this.textSearcher = textSearcher;
    }

    @Override
    public void toString(@NotNull StringBuilder builder) {
        builder.append("text-index-");
        builder.append(textSearcher.getTextIndexManager().getLocation());
        builder.append('-');
    }
}
