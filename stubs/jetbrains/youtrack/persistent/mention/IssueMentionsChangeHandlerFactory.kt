// Stand-in for the host server's mentions workflow: its handler only notes the issue it ran for
// and the user it ran as.
package jetbrains.youtrack.persistent.mention

import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import java.util.concurrent.CopyOnWriteArrayList

class IssueMentionsChangeHandlerFactory {
    val handled = CopyOnWriteArrayList<Pair<XdIssue, XdUser?>>()

    fun create(issue: XdIssue): List<EntityChangeHandler> = listOf(object : EntityChangeHandler {
        override fun doInvoke() {
            handled.add(issue to principalManager.currentUser)
        }
    })
}
