// Stand-in for the maker's entity layer: sessions over the entity store, one per thread, whose
// listeners are told on each flush which entities were created, changed and removed.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentStoreTransaction

interface TransientEntityStore {
    val persistentStore: PersistentEntityStoreImpl
    val threadSession: TransientStoreSession?
    fun beginSession(): TransientStoreSession
    fun beginReadonlySession(): TransientStoreSession
    fun addListener(listener: TransientStoreSessionListener)
}

interface TransientStoreSession {
    val store: TransientEntityStore
    val transaction: PersistentStoreTransaction
    fun newEntity(entityType: String): Entity

    /** Throws EntityRemovedInDatabaseException for a deleted entity. */
    fun getEntity(id: EntityId): Entity

    /** Applies the changes to the store, telling the listeners. */
    fun flush()

    /** Flushes and ends the session. */
    fun commit()

    /** Ends the session without applying what was not flushed. */
    fun abort()

    /** Drops what was not flushed; the session stays open. */
    fun revert()
}

interface TransientStoreSessionListener {
    /** The entities may still be changed here; those changes go into the same flush. */
    fun beforeFlush(session: TransientStoreSession, changes: Set<TransientEntityChange>) {}

    fun flushed(session: TransientStoreSession, changes: Set<TransientEntityChange>) {}
}

enum class EntityChangeType { ADD, UPDATE, REMOVE }

class TransientEntityChange(
    val entity: Entity,
    val changeType: EntityChangeType,
    val changedProperties: Set<String>,
    val changedLinks: Set<String>
)
