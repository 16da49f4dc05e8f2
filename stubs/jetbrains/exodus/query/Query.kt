// Stand-in for the maker's embedded database library (query trees): a tree of nodes is
// instantiated for an entity type by a query engine.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityIterator
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.StoreTransaction
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

abstract class NodeBase {
    abstract fun instantiate(entityType: String, queryEngine: QueryEngine): Iterable<Entity>
}

/** The entities of either node, the left ones first. */
class Or(private val left: NodeBase, private val right: NodeBase) : NodeBase() {
    override fun instantiate(entityType: String, queryEngine: QueryEngine): Iterable<Entity> =
        LinkedHashSet<Entity>().apply {
            addAll(left.instantiate(entityType, queryEngine))
            addAll(right.instantiate(entityType, queryEngine))
        }
}

open class QueryEngine(val persistentStore: PersistentEntityStoreImpl) {
    open fun instantiateGetAll(txn: StoreTransaction, entityType: String): EntityIterable = txn.getAll(entityType)
}

/** The entities of the tree, in its order; with an [instance], only those that it holds. */
class TreeKeepingEntityIterable(
    private val instance: Iterable<Entity>?,
    private val entityType: String,
    private val tree: NodeBase,
    private val queryEngine: QueryEngine
) : EntityIterableBase(queryEngine.persistentStore) {

    override fun getIteratorImpl(txn: PersistentStoreTransaction): EntityIterator {
        val result = tree.instantiate(entityType, queryEngine)
        val kept = if (instance == null) result.toList() else instance.mapTo(HashSet()) { it.id }.let { ids -> result.filter { it.id in ids } }
        return of(getStore(), kept).iterator()
    }
}
