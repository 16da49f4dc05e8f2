// Stand-in for the maker's entity layer: the transient store and its sessions. A session wraps a
// transaction of the entity store; flush() applies it and tells the listeners what changed.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import java.util.concurrent.CopyOnWriteArrayList

class TransientEntityStoreImpl(override val persistentStore: PersistentEntityStoreImpl) : TransientEntityStore {
    private val sessions = ThreadLocal<TransientStoreSession?>()
    internal val listeners = CopyOnWriteArrayList<TransientStoreSessionListener>()

    override val threadSession: TransientStoreSession? get() = sessions.get()

    override fun beginSession() = register(TransientSessionImpl(this, persistentStore.beginTransaction(), true))

    override fun beginReadonlySession() = register(TransientSessionImpl(this, persistentStore.beginReadonlyTransaction(), true))

    private fun register(session: TransientStoreSession) = session.also { registerStoreSession(it) }

    /** Makes the session the thread's session. */
    fun registerStoreSession(session: TransientStoreSession) {
        check(sessions.get() == null) { "Thread ${Thread.currentThread().name} already has a session" }
        sessions.set(session)
    }

    internal fun unregister(session: TransientStoreSession) {
        if (sessions.get() === session) sessions.remove()
    }

    override fun addListener(listener: TransientStoreSessionListener) {
        listeners.add(listener)
    }
}

open class TransientSessionImpl(
    override val store: TransientEntityStoreImpl,
    override val transaction: PersistentStoreTransaction,
    private val ownsTransaction: Boolean
) : TransientStoreSession {
    override fun newEntity(entityType: String) = transaction.newEntity(entityType)

    override fun getEntity(id: EntityId) = transaction.getEntity(id)

    /**
     * This stub's flush checks no constraints before it applies the transaction, while the entity
     * layer's own session validates the changes on flush and can fail there, for example on a
     * missing required property.
     */
    override fun flush() {
        // an entity created and removed before this flush never reached the store
        val changes = transaction.getChanges().filterNot { it.added && it.removed }.mapTo(LinkedHashSet()) {
            val type = if (it.removed) EntityChangeType.REMOVE else if (it.added) EntityChangeType.ADD else EntityChangeType.UPDATE
            TransientEntityChange(store.persistentStore.getEntity(it.id), type, it.changedProperties, it.changedLinks)
        }
        if (changes.isNotEmpty()) store.listeners.forEach { it.beforeFlush(this, changes) }
        transaction.flush()
        if (changes.isNotEmpty()) store.listeners.forEach { it.flushed(this, changes) }
    }

    override fun commit() {
        try {
            flush()
        } finally {
            end()
        }
    }

    override fun abort() = end()

    override fun revert() = transaction.revert()

    private fun end() {
        store.unregister(this)
        if (ownsTransaction && !transaction.isFinished) transaction.abort()
    }
}

/** A read-only session over a transaction that its caller owns. */
class ReadOnlyTransientSession(store: TransientEntityStoreImpl, transaction: PersistentStoreTransaction) :
    TransientSessionImpl(store, transaction, false)
