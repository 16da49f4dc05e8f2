// Stand-in for the maker's embedded database library (entity store transactions). A transaction
// reads committed entities and keeps its own changes apart until flush() or commit() applies them;
// it also notes what it changed since its last flush, for the transient layer's listeners.
package jetbrains.exodus.entitystore

import jetbrains.exodus.entitystore.iterate.EntityIterableBase

interface StoreTransaction {
    val isReadonly: Boolean
    fun newEntity(entityType: String): Entity

    /** Throws [EntityRemovedInDatabaseException] for a missing or deleted entity. */
    fun getEntity(id: EntityId): Entity
    fun getAll(entityType: String): EntityIterable

    /** Entities of the type that have the property, by ascending value. */
    fun findWithPropSortedByValue(entityType: String, propertyName: String): EntityIterable
    fun flush(): Boolean
    fun commit(): Boolean
    fun abort()
    fun revert()
}

internal class EntityData(val id: PersistentEntityId, val type: String) : java.io.Serializable {
    val properties = HashMap<String, Comparable<*>>()
    val links = HashMap<String, LinkedHashSet<PersistentEntityId>>()

    fun copy() = EntityData(id, type).also { copy ->
        copy.properties.putAll(properties)
        links.forEach { (name, targets) -> copy.links[name] = LinkedHashSet(targets) }
    }
}

/** What a transaction did to one entity since its last flush. */
class EntityChangeRecord(val id: EntityId, val type: String) {
    var added = false
    var removed = false
    val changedProperties = LinkedHashSet<String>()
    val changedLinks = LinkedHashSet<String>()
}

class PersistentStoreTransaction internal constructor(
    val store: PersistentEntityStoreImpl,
    override val isReadonly: Boolean
) : StoreTransaction {
    /** Entities this transaction wrote; null marks a deleted one. */
    private val written = HashMap<PersistentEntityId, EntityData?>()
    private val changes = LinkedHashMap<EntityId, EntityChangeRecord>()
    var isFinished = false
        private set

    internal fun data(id: EntityId): EntityData? = if (id in written) written[id] else store.entities[id]

    internal fun writable(id: EntityId): EntityData {
        check(!isReadonly) { "Can't change $id in a read-only transaction" }
        val data = data(id) ?: throw EntityRemovedInDatabaseException(store.getEntityType(id.typeId), id)
        return written[id as PersistentEntityId] ?: data.copy().also { written[id] = it }
    }

    internal fun change(id: EntityId) = changes.getOrPut(id) { EntityChangeRecord(id, store.getEntityType(id.typeId)) }

    /** The changes since the last flush, forgotten by the next flush. */
    fun getChanges(): Collection<EntityChangeRecord> = changes.values.toList()

    override fun newEntity(entityType: String): Entity {
        check(!isReadonly) { "Can't create $entityType in a read-only transaction" }
        val id = store.newId(entityType)
        written[id] = EntityData(id, entityType)
        change(id).added = true
        return PersistentEntity(store, id)
    }

    override fun getEntity(id: EntityId): Entity {
        val data = data(id) ?: throw EntityRemovedInDatabaseException(
            runCatching { store.getEntityType(id.typeId) }.getOrDefault("Entity"), id)
        return PersistentEntity(store, data.id)
    }

    internal fun delete(id: EntityId) {
        writable(id)
        written[id as PersistentEntityId] = null
        change(id).removed = true
    }

    private fun select(entityType: String, filter: (EntityData) -> Boolean): List<EntityData> {
        val ids = store.entities.keys + written.keys
        return ids.mapNotNull { data(it) }.filter { it.type == entityType && filter(it) }.sortedBy { it.id.localId }
    }

    override fun getAll(entityType: String) = iterable(select(entityType) { true })

    @Suppress("UNCHECKED_CAST")
    override fun findWithPropSortedByValue(entityType: String, propertyName: String) =
        iterable(select(entityType) { propertyName in it.properties }.sortedBy { it.properties[propertyName] as Comparable<Any> })

    private fun iterable(data: List<EntityData>) = EntityIterableBase.of(store, data.map { PersistentEntity(store, it.id) })

    override fun flush(): Boolean {
        check(!isFinished) { "Transaction is finished" }
        synchronized(store) {
            written.forEach { (id, data) -> if (data == null) store.entities.remove(id) else store.entities[id] = data }
            if (written.isNotEmpty()) store.save()
        }
        val flushed = written.isNotEmpty()
        written.clear()
        changes.clear()
        return flushed
    }

    override fun commit(): Boolean = flush().also { finish() }

    override fun abort() = finish()

    override fun revert() {
        written.clear()
        changes.clear()
    }

    private fun finish() {
        isFinished = true
        store.finished(this)
    }
}
