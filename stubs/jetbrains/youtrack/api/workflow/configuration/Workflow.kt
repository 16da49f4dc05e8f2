// Stand-in for the host server's workflow API: the issue listener's switch and change handlers.
package jetbrains.youtrack.api.workflow.configuration

import jetbrains.youtrack.api.application.ThreadFlag

class WorkflowIssueListener {
    /** Set while workflow rules must not react to issue changes. */
    val disabled = ThreadFlag()
}

val workflowIssueListener = WorkflowIssueListener()

interface EntityChangeHandler {
    fun doInvoke()
}
