// Stand-in for the host server's data refactorings: one runs once, then is marked applied.
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.core.flush
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import mu.KotlinLogging

abstract class XdRefactoring {
    var isApplied = false
        private set

    abstract fun apply()

    fun markApplied() {
        isApplied = true
    }
}

private val logger = KotlinLogging.logger {}

/** Runs [action] on each entity, flushing the session after each batch and logging the count. */
fun <T : XdEntity> XdQuery<T>.processInBatches(message: String, batchSize: Int, action: (T) -> Unit) {
    var count = 0
    asSequence().chunked(batchSize).forEach { batch ->
        batch.forEach(action)
        flush()
        count += batch.size
        logger.info { String.format(message, count) }
    }
}
