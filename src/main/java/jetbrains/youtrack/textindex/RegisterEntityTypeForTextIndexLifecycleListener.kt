/*
 * At application start, makes sure the issue and article entity types have type ids in the store,
 * creating them if absent; stop does nothing.
 */
package jetbrains.youtrack.textindex

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.persistentEntityStore
import org.springframework.stereotype.Component

@Component
open class RegisterEntityTypeForTextIndexLifecycleListener : AppLifecycleListener {
    override fun start() {
        val store = persistentEntityStore
        val txn = store.andCheckCurrentTransaction
        // Passing true asks the store to create the type id when it does not exist yet.
        store.getEntityTypeId(txn, XdIssue.entityType, true)
        store.getEntityTypeId(txn, XdArticle.entityType, true)
    }

    override fun stop() {}
}
