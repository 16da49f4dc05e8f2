// Stand-in for the maker's embedded database library (entity store). It keeps its committed
// entities in memory and writes them, with the entity type ids and next ids, to one file in its
// environment's folder on each commit; a store opened on that folder reads them back. Each thread
// has a stack of transactions; entities read and write through the current one.
package jetbrains.exodus.entitystore

import jetbrains.exodus.StatisticsItem
import jetbrains.exodus.env.Environment
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

fun interface StoreTransactionalComputable<T> {
    fun compute(txn: StoreTransaction): T
}

fun interface StoreTransactionalExecutable {
    fun execute(txn: StoreTransaction)
}

class PersistentEntityStoreImpl(val environment: Environment) {
    private val file = File(environment.location, "entities.bin")
    private val typeIds = LinkedHashMap<String, Int>()
    private val nextLocalIds = ConcurrentHashMap<Int, AtomicLong>()
    private val threadTransactions = ThreadLocal.withInitial { ArrayDeque<PersistentStoreTransaction>() }

    /** Committed entities; transactions keep their own changes until they flush. */
    internal val entities = ConcurrentHashMap<PersistentEntityId, EntityData>()

    init {
        if (file.exists()) ObjectInputStream(file.inputStream().buffered()).use { input ->
            @Suppress("UNCHECKED_CAST")
            typeIds.putAll(input.readObject() as Map<String, Int>)
            @Suppress("UNCHECKED_CAST")
            (input.readObject() as Map<Int, Long>).forEach { (typeId, next) -> nextLocalIds[typeId] = AtomicLong(next) }
            @Suppress("UNCHECKED_CAST")
            (input.readObject() as List<EntityData>).forEach { entities[it.id] = it }
        }
    }

    /** Rewrites the file; called under the store's lock when what it holds has changed. */
    internal fun save() = ObjectOutputStream(file.outputStream().buffered()).use { output ->
        output.writeObject(LinkedHashMap(typeIds))
        output.writeObject(nextLocalIds.mapValuesTo(HashMap()) { it.value.get() })
        output.writeObject(ArrayList(entities.values))
    }

    val statistics = PersistentEntityStoreStatistics(this)

    fun beginTransaction() = begin(false)

    fun beginReadonlyTransaction() = begin(true)

    private fun begin(readonly: Boolean) = PersistentStoreTransaction(this, readonly).also { threadTransactions.get().addLast(it) }

    internal fun finished(txn: PersistentStoreTransaction) {
        threadTransactions.get().remove(txn)
    }

    fun getCurrentTransaction(): PersistentStoreTransaction? = threadTransactions.get().lastOrNull()

    val andCheckCurrentTransaction: PersistentStoreTransaction
        get() = getCurrentTransaction() ?: throw IllegalStateException("No current transaction in thread ${Thread.currentThread().name}")

    fun <T> computeInTransaction(computable: StoreTransactionalComputable<T>): T = compute(beginTransaction(), computable)

    fun <T> computeInReadonlyTransaction(computable: StoreTransactionalComputable<T>): T = compute(beginReadonlyTransaction(), computable)

    fun executeInTransaction(executable: StoreTransactionalExecutable) = computeInTransaction { executable.execute(it) }

    fun executeInReadonlyTransaction(executable: StoreTransactionalExecutable) = computeInReadonlyTransaction { executable.execute(it) }

    private fun <T> compute(txn: PersistentStoreTransaction, computable: StoreTransactionalComputable<T>): T {
        try {
            return computable.compute(txn).also { if (!txn.isReadonly) txn.commit() }
        } finally {
            if (!txn.isFinished) txn.abort()
        }
    }

    /** Returns -1 for an unknown type unless [allowCreate]. */
    @Synchronized
    fun getEntityTypeId(txn: StoreTransaction, entityType: String, allowCreate: Boolean): Int =
        typeIds[entityType] ?: if (allowCreate) typeIds.size.also { typeIds[entityType] = it; save() } else -1

    @Synchronized
    fun getEntityType(typeId: Int): String =
        typeIds.entries.firstOrNull { it.value == typeId }?.key ?: throw EntityStoreException("No entity type with id $typeId")

    internal fun newId(entityType: String): PersistentEntityId {
        val typeId = synchronized(this) { typeIds.getOrPut(entityType) { typeIds.size } }
        return PersistentEntityId(typeId, nextLocalIds.computeIfAbsent(typeId) { AtomicLong() }.getAndIncrement())
    }

    /** An entity by id, read through the current transaction when it is used. */
    fun getEntity(id: EntityId): Entity = PersistentEntity(this, id as PersistentEntityId)
}

class PersistentEntityStoreStatistics(private val store: PersistentEntityStoreImpl) {
    enum class Type { BLOBS_DISK_USAGE }

    fun getStatisticsItem(type: Type) = StatisticsItem(when (type) {
        Type.BLOBS_DISK_USAGE -> File(store.environment.location, "blobs").walk().filter { it.isFile }.sumOf { it.length() }
    })
}
