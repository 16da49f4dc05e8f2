// Stand-in for the maker's embedded database library (environments): a folder-backed environment
// whose named stores are small key-value files kept under its location, so that an environment
// reopened on the same folder sees them.
package jetbrains.exodus.env

import jetbrains.exodus.StatisticsItem
import java.io.File
import java.nio.file.Files
import java.util.Properties

interface Environment {
    val location: String
    val environmentConfig: EnvironmentConfig
    val statistics: EnvironmentStatistics
    fun <T> computeInTransaction(computable: TransactionalComputable<T>): T
    fun <T> computeInReadonlyTransaction(computable: TransactionalComputable<T>): T

    /** Returns null for a missing store unless [creationRequired]. */
    fun openStore(name: String, config: StoreConfig, transaction: Transaction, creationRequired: Boolean): Store?

    /** Wipes the stores and every file under the location. */
    fun clear()
    fun close()
    fun gc()
    fun executeTransactionSafeTask(task: Runnable)
}

fun interface TransactionalComputable<T> {
    fun compute(txn: Transaction): T
}

class Transaction(val isReadonly: Boolean)

enum class StoreConfig { WITHOUT_DUPLICATES }

class Store internal constructor(private val file: File) {
    private val values = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    @Synchronized
    fun get(key: String): String? = values.getProperty(key)

    @Synchronized
    fun put(key: String, value: String) {
        values.setProperty(key, value)
        file.outputStream().use { values.store(it, null) }
    }
}

class EnvironmentConfig {
    /** Environments here are always writable. */
    fun getEnvIsReadonly() = false

    /** Files are deleted at once and transactions are not monitored, so these settings are not kept. */
    fun setGcFilesDeletionDelay(delay: Int) = this
    fun setEnvMonitorTxnsTimeout(timeout: Int) = this
}

class EnvironmentStatistics(private val environment: Environment) {
    enum class Type { DISK_USAGE }

    fun getStatisticsItem(type: Type) = StatisticsItem(when (type) {
        Type.DISK_USAGE -> File(environment.location).walk().filter { it.isFile }.sumOf { it.length() }
    })
}

object Environments {
    @JvmStatic
    fun newInstance(location: File): EnvironmentImpl = EnvironmentImpl(location)
}

class EnvironmentImpl(private val dir: File) : Environment {
    private val stores = HashMap<String, Store>()
    private var backups = 0

    init {
        Files.createDirectories(dir.toPath())
    }

    override val location: String = dir.path
    override val environmentConfig = EnvironmentConfig()
    override val statistics = EnvironmentStatistics(this)

    override fun <T> computeInTransaction(computable: TransactionalComputable<T>) = computable.compute(Transaction(false))

    override fun <T> computeInReadonlyTransaction(computable: TransactionalComputable<T>) = computable.compute(Transaction(true))

    @Synchronized
    override fun openStore(name: String, config: StoreConfig, transaction: Transaction, creationRequired: Boolean): Store? {
        stores[name]?.let { return it }
        val file = File(dir, "$name.store")
        if (!file.exists()) {
            if (!creationRequired) return null
            check(!transaction.isReadonly) { "Can't create store $name in a read-only transaction" }
            // an empty store is written at once, so that it exists when the environment is reopened
            file.createNewFile()
        }
        return Store(file).also { stores[name] = it }
    }

    @Synchronized
    override fun clear() {
        check(backups == 0) { "Can't clear $location during a backup" }
        stores.clear()
        // directories stay, so that a directory opened on a subfolder keeps working
        dir.walk().filter { it.isFile }.forEach { it.delete() }
    }

    override fun close() {}

    /** The stores are written in place, so there is no garbage to collect. */
    override fun gc() {}

    /** Nothing here runs long transactions, so the task runs at once. */
    override fun executeTransactionSafeTask(task: Runnable) = task.run()

    /** Files under the location are not deleted until [finishBackup]. */
    @Synchronized
    fun prepareForBackup() {
        ++backups
    }

    @Synchronized
    fun finishBackup() {
        if (backups > 0) --backups
    }
}
