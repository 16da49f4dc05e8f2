// Stand-in for the maker's embedded database library (entity store): the base of query results,
// which iterate through getIteratorImpl() in the thread's current transaction.
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityIterableHandle
import jetbrains.exodus.entitystore.EntityIterator
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentStoreTransaction

abstract class EntityIterableBase(private val store: PersistentEntityStoreImpl?) : EntityIterable {

    fun getStore(): PersistentEntityStoreImpl = store ?: throw IllegalStateException("${javaClass.simpleName} has no store")

    abstract fun getIteratorImpl(txn: PersistentStoreTransaction): EntityIterator

    override fun iterator(): EntityIterator = getIteratorImpl(getStore().andCheckCurrentTransaction)

    open fun isSortedById() = false

    open fun canBeCached() = false

    protected open fun getHandleImpl(): EntityIterableHandle = throw UnsupportedOperationException("${javaClass.simpleName} has no handle")

    override fun reverse(): EntityIterable = of(store, toList().asReversed())

    override fun getFirst(): Entity? = iterator().let { if (it.hasNext()) it.next() else null }

    companion object {
        @JvmField
        val EMPTY: EntityIterableBase = of(null, emptyList())

        /** Results already at hand. */
        @JvmStatic
        fun of(store: PersistentEntityStoreImpl?, entities: List<Entity>): EntityIterableBase = object : EntityIterableBase(store) {
            // The entities are fixed when this iterable is made, and iterating it needs no current
            // transaction, whereas query results in the Xodus library are lazy and are computed
            // when iterated.
            override fun getIteratorImpl(txn: PersistentStoreTransaction) = iterator()

            override fun iterator(): EntityIterator = iterator(this)

            private fun iterator(iterable: EntityIterableBase) = object : EntityIteratorBase(iterable) {
                private var i = 0
                override fun hasNextImpl() = i < entities.size
                override fun nextIdImpl(): EntityId = next().id
                override fun next(): Entity = if (hasNext()) entities[i++] else throw NoSuchElementException()
            }
        }
    }
}
