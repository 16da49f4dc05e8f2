// Stand-in for the maker's embedded database library (entity store): the base of result
// iterators, which give the ids of their results; next() makes the entity of the next id.
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterator

abstract class EntityIteratorBase(private val iterable: EntityIterableBase?) : EntityIterator {
    protected abstract fun hasNextImpl(): Boolean
    protected abstract fun nextIdImpl(): EntityId?

    override fun hasNext() = hasNextImpl()

    override fun nextId() = nextIdImpl()

    override fun next(): Entity {
        if (!hasNext()) throw NoSuchElementException()
        return iterable!!.getStore().getEntity(nextId()!!)
    }

    companion object {
        @JvmField
        val EMPTY: EntityIteratorBase = object : EntityIteratorBase(null) {
            override fun hasNextImpl() = false
            override fun nextIdImpl(): EntityId? = null
        }
    }
}
