/*
 * Keeps an in-memory set of users who sort search results by relevance, mirrored in the
 * XdSortersByRelevanceHolder singleton. Both entry points take the lock and, on first use, load
 * the set from the holder. setSortingByRelevance changes the set and, while any change is
 * unsynced, queues a user UI action inside a transaction task that rewrites the holder's link to
 * match the set.
 */
package jetbrains.youtrack.textindex

import java.util.concurrent.locks.ReentrantLock
import jetbrains.charisma.parser.search.UserDefaultSort
import jetbrains.charisma.persistent.userUIActionsContainer
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.api.webr.restore
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlin.concurrent.withLock
import org.springframework.stereotype.Service
import jetbrains.youtrack.spring.controller.WebLocalScope

@Service("userDefaultSort")
@LocalScoped
class UserDefaultSortImpl : UserDefaultSort {
    /**
     * In this class it is read and changed only inside withLock.
     */
    internal val relevanceSorters = HashSet<XdUser>()
    private val lock = ReentrantLock()
    private var inited = false
    /**
     * True while the set holds changes not yet written to the holder; the queued action clears it.
     */
    internal var isDirty = false

    override fun isRelevance(user: XdUser): Boolean = withLock {
        load()
        relevanceSorters.contains(user)
    }

    // Loaded from the stored holder once, before the first query or change; later changes come
    // through setSortingByRelevance.
    private fun load() {
        if (!inited) {
            inited = true
            relevanceSorters.addAll(asIterable(XdSortersByRelevanceHolder.get().sortersByRelevance))
        }
    }

    override fun setSortingByRelevance(user: XdUser, relevance: Boolean) {
        withLock {
            load()
            // The OR keeps an earlier unsynced change pending even when this call changes nothing,
            // such as adding a user already present.
            isDirty = (if (relevance) relevanceSorters.add(user) else relevanceSorters.remove(user)) || isDirty
            if (isDirty) {

                // Captured before the transaction task so the action is queued with the caller's
                // web-local container; the finally block reinstalls whichever container was set
                // before.
                val container = WebLocalScope.getContainerDontCreate()

                transientEntityStore.persistentStore.environment.executeTransactionSafeTask {
                    val oldContainer = WebLocalScope.getContainerDontCreate()
                    try {
                        WebLocalScope.setLocalBeanContainer(container)
                        userUIActionsContainer.addActionBy(user) {
                            // Several calls may queue actions; the first to run clears the flag
                            // and syncs the whole set, so later ones return at once.
                            if (!isDirty) return@addActionBy
                            isDirty = false

                            val sortersByRelevanceHolder = XdSortersByRelevanceHolder.get()
                            val currentSorters = HashSet<XdUser>()
                            currentSorters.addAll(asIterable(sortersByRelevanceHolder.sortersByRelevance))

                            // A snapshot is taken under the lock, and the holder is then patched
                            // by difference: users missing from the set are removed and new ones
                            // are added.
                            val relevanceSorters = withLock { relevanceSorters.toList() }

                            (currentSorters - relevanceSorters).forEach { sortersByRelevanceHolder.sortersByRelevance.remove(it) }
                            (relevanceSorters - currentSorters).forEach { sortersByRelevanceHolder.sortersByRelevance.add(it) }
                        }
                    } finally {
                        restore(oldContainer)
                    }
                }
            }
        }
    }

    /**
     * The lock is reentrant, so this can be nested inside an outer withLock on the same thread.
     */
    internal fun <T> withLock(action: () -> T): T = lock.withLock(action)
}
