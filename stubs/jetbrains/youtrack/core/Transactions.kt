// Stand-in for the host server's transaction helpers: a block runs in the thread's transient
// session, or in a new one that is committed when the block returns and aborted when it throws.
package jetbrains.youtrack.core

import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.store.container.StoreContainer

object TransientStoreContainer : StoreContainer {
    override val store get() = transientEntityStore
}

fun <T> transactional(block: () -> T): T = inSession(false, block)

fun <T> transactionalReadonly(block: () -> T): T = inSession(true, block)

private fun <T> inSession(readonly: Boolean, block: () -> T): T {
    val store = transientEntityStore
    if (store.threadSession != null) return block()
    val session = if (readonly) store.beginReadonlySession() else store.beginSession()
    try {
        return block().also { session.commit() }
    } finally {
        if (store.threadSession === session) session.abort()
    }
}

/** Flushes the thread's session. */
fun flush() {
    (transientEntityStore.threadSession ?: throw IllegalStateException("No session to flush")).flush()
}
