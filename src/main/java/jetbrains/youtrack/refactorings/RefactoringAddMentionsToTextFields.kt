/*
 * Adds mentions for text custom fields by re-running the issue mentions change handler over
 * existing issues in a background maintenance job. The job first collects the projects that have a
 * text custom field, then walks all issues that are not drafts or deleted, newest first, in
 * batches of 500, under the root user as a temporary server principal. Each issue in one of those
 * projects goes to processIssue, which looks up the handler factory bean and invokes the first
 * handler it creates.
 */
package jetbrains.youtrack.refactorings

import java.util.Locale

import jetbrains.charisma.customfields.simple.text.XdTextProjectCustomField
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.service.userService
import jetbrains.exodus.core.dataStructures.hash.LongHashSet
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.scheduling.maintenanceJobProcessor
import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.issueUpdateDisabled
import jetbrains.youtrack.persistent.mention.IssueMentionsChangeHandlerFactory
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toSet

class RefactoringAddMentionsToTextFields : XdRefactoring() {
    override fun apply() {
        maintenanceJobProcessor.submit(object : LocalJob() {
            override fun execute() {
                // Collected in its own transaction before the pass, so each issue's project check
                // is a lookup in this in-memory set.
                val projectsWithTextFields = transactional {
                    (XdTextProjectCustomField.all()
                            .mapDistinct { it.project }).toSet()
                }
                issueUpdateDisabled.runWith {
                    transactional {
                        val user = userService.root
                        try {
                            // The principal is unset in the finally block, so it is cleared even
                            // if a batch throws.
                            principalManager.setTemporaryServerPrincipal(user)
                            // local ids of issues already handled, so each issue is processed once
                            val processed = LongHashSet()
                            // Passing false to sortedBy orders by creation time descending, so the
                            // newest issues come first.
                            permissions.excludeDraftsAndDeleted(XdIssue.all())
                                    .sortedBy(XdIssue::created, false)
                                    .processInBatches("processed %d issues", 500) { issue ->
                                        if (!processed.contains(issue.entityLocalId)) {
                                            processed.add(issue.entityLocalId)
                                            // Issues in projects without a text field are still
                                            // marked as processed but are skipped.
                                            if (issue.project in projectsWithTextFields) {
                                                processIssue(issue)
                                            }
                                        }
                                    }
                        } finally {
                            principalManager.unsetTemporaryServerPrincipal()
                        }
                    }
                }
            }
        })
        // This runs right after submit, so the refactoring is recorded as applied before the job
        // executes.
        markApplied()
    }

    private fun processIssue(issue: XdIssue) {
        val name = IssueMentionsChangeHandlerFactory::class.java.simpleName
        // The bean name is the class's simple name with its first letter lowercased, so
        // IssueMentionsChangeHandlerFactory becomes issueMentionsChangeHandlerFactory.
        val factory = ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as IssueMentionsChangeHandlerFactory
        val projectedHandler: EntityChangeHandler? = factory
                .create(issue).firstOrNull()
        projectedHandler?.doInvoke()
    }
}
