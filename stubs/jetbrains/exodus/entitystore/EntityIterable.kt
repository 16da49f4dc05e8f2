// Stand-in for the maker's embedded database library (entity store): query results.
package jetbrains.exodus.entitystore

interface EntityIterable : Iterable<Entity> {
    override fun iterator(): EntityIterator
    fun reverse(): EntityIterable
    fun getFirst(): Entity?
}

interface EntityIterator : Iterator<Entity> {
    fun nextId(): EntityId?
}

interface EntityIterableHandle
