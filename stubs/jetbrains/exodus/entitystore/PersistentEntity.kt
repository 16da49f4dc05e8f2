// Stand-in for the maker's embedded database library (entity store): an entity reads and writes
// through the current transaction of its thread. Links to deleted entities are left out.
package jetbrains.exodus.entitystore

import jetbrains.exodus.entitystore.iterate.EntityIterableBase

class PersistentEntity(private val store: PersistentEntityStoreImpl, override val id: PersistentEntityId) : Entity {
    private val txn get() = store.andCheckCurrentTransaction

    private fun data() = txn.data(id) ?: throw EntityRemovedInDatabaseException(type, id)

    override val type: String get() = store.getEntityType(id.typeId)

    override fun getProperty(name: String) = data().properties[name]

    override fun setProperty(name: String, value: Comparable<*>): Boolean {
        val txn = txn
        if (txn.writable(id).properties.put(name, value) == value) return false
        txn.change(id).changedProperties.add(name)
        return true
    }

    override fun deleteProperty(name: String): Boolean {
        val txn = txn
        if (name !in data().properties) return false
        txn.writable(id).properties.remove(name)
        txn.change(id).changedProperties.add(name)
        return true
    }

    private fun targets(name: String): List<Entity> {
        val txn = txn
        return data().links[name].orEmpty().filter { txn.data(it) != null }.map { PersistentEntity(store, it) }
    }

    override fun getLink(name: String) = targets(name).firstOrNull()

    override fun getLinks(name: String) = EntityIterableBase.of(store, targets(name))

    override fun addLink(name: String, target: Entity) = changeLinks(name) { it.add(target.id as PersistentEntityId) }

    override fun setLink(name: String, target: Entity?) = changeLinks(name) {
        val changed = it.size != (if (target == null) 0 else 1) || (target != null && target.id !in it)
        it.clear()
        if (target != null) it.add(target.id as PersistentEntityId)
        changed
    }

    override fun deleteLink(name: String, target: Entity) = changeLinks(name) { it.remove(target.id) }

    private fun changeLinks(name: String, change: (MutableSet<PersistentEntityId>) -> Boolean): Boolean {
        val txn = txn
        if (!change(txn.writable(id).links.getOrPut(name) { LinkedHashSet() })) return false
        txn.change(id).changedLinks.add(name)
        return true
    }

    override fun delete(): Boolean {
        txn.delete(id)
        return true
    }

    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type $id"
}
