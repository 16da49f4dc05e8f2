// Stand-in for the host server's persistent services: the text index manager bean, issue
// permissions and the queue of a user's UI actions.
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.youtrack.api.textindex.TextIndexManager
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

val textIndexManager: TextIndexManager get() = ServiceLocator.getBean("textIndexManager") as TextIndexManager

class Permissions {
    /** Deleted issues are gone from the store, so only drafts are left out here. */
    fun excludeDraftsAndDeleted(issues: XdQuery<XdIssue>): XdQuery<XdIssue> =
        EntityIterableBase.of(persistentEntityStore, issues.asSequence().filter { !it.isDraft }.map { it.entity }.toList()).asQuery(XdIssue)
}

val permissions = Permissions()

class UserUIActionsContainer {
    /** The host runs a user's actions after the user's request; the stand-in runs it at once. */
    fun addActionBy(user: XdUser, action: () -> Unit) {
        transactional(action)
    }
}

val userUIActionsContainer = UserUIActionsContainer()
