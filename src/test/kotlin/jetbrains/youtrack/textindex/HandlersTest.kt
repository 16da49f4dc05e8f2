/*
 * Tests the services around the text index: the indexing banner, the image recognition listener,
 * the per-user relevance sort, the registration of entity types, the REST docs of text fields and
 * the mentions refactoring. Each test works on the host and manager from TextIndexTestBase and
 * reads or writes the store inside transactional blocks. Indexing and maintenance run in the
 * background, so a test waits for pending documents or for all maintenance jobs before it checks a
 * result.
 */
package jetbrains.youtrack.textindex

import jetbrains.charisma.customfields.simple.text.XdTextProjectCustomField
import jetbrains.charisma.customfields.simple.text.api.TextFieldValue
import jetbrains.charisma.customfields.simple.text.api.TextIssueCustomField
import jetbrains.charisma.customfields.simple.text.api.TextProjectCustomField
import jetbrains.charisma.service.userService
import jetbrains.youtrack.api.scheduling.maintenanceJobProcessor
import jetbrains.youtrack.api.textrecognition.RecognitionResult
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.project.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.XdBaseAttachment
import jetbrains.youtrack.persistent.mention.IssueMentionsChangeHandlerFactory
import jetbrains.youtrack.refactorings.RefactoringAddMentionsToTextFields
import jetbrains.youtrack.restdoc.TextFieldRestDoc
import jetbrains.youtrack.restdoc.TextIssueFieldRestDoc
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.textindex.TextIndexManagerBase.TEXT_UPDATED_PROP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration

class HandlersTest : TextIndexTestBase() {

    @Test
    fun `the banner shows the indexing progress while many documents wait`() {
        val banner = host.context.getBean(TextIndexIndexingSystemBannerEventProvider::class.java)
        // Suspending first keeps all 150 new issues queued and none indexed, so the banner reports
        // 0% done.
        manager.suspendIndexing()
        transactional { repeat(150) { XdIssue.new().summary = "Issue $it" } }
        assertEquals("Text index is being built: 0% done", transactional { banner.renderBanner() })
        manager.resumeIndexing()
        // Once the queue has drained, the banner has nothing to show and renders null.
        manager.waitForPendingDocs()
        assertNull(transactional { banner.renderBanner() })
    }

    @Test
    fun `a recognised attachment has its issue indexed again`() {
        val listener = host.context.getBean(TextIndexImageRecognitionListener::class.java)
        val issueId = issue("Scanned form")
        // The wait lets the indexing of the issue and its new attachment settle, so the stamp read
        // next is the one the listener must move forward.
        val attachment = transactional { XdBaseAttachment.new().apply { document = XdIssue.naturalWrap(entity(issueId)) }.entity }
        manager.waitForPendingDocs()
        val stamp = transactional { entity(issueId).getProperty(TEXT_UPDATED_PROP) as Long }
        // The listener gives the issue a newer textUpdated, which queues it again; after the wait,
        // that stamp is the last one committed to the index.
        listener.onRecognitionCompleted(RecognitionResult(attachment))
        val newStamp = transactional { entity(issueId).getProperty(TEXT_UPDATED_PROP) as Long }
        assertTrue(newStamp > stamp)
        manager.waitForPendingDocs()
        assertEquals(newStamp, manager.lastTextIndexUpdated)

        // Once the attachment is deleted, a recognition result for it must leave the issue's stamp
        // as it was.
        transactional { entity(attachment.id).delete() }
        listener.onRecognitionCompleted(RecognitionResult(attachment))
        assertEquals(newStamp, transactional { entity(issueId).getProperty(TEXT_UPDATED_PROP) })
    }

    @Test
    fun `sorting by relevance is kept per user`() {
        val sort = ServiceLocator.getBean("userDefaultSort") as UserDefaultSortImpl
        val user = transactional { XdUser.new() }
        transactional {
            // A new user starts without the relevance choice.
            assertFalse(sort.isRelevance(user))
            sort.setSortingByRelevance(user, true)
            assertTrue(sort.isRelevance(user))
        }
        transactional {
            // The choice is stored in the holder's sortersByRelevance, so a second
            // UserDefaultSortImpl sees it too.
            assertEquals(listOf(user), XdSortersByRelevanceHolder.get().sortersByRelevance.asSequence().toList())
            assertTrue(UserDefaultSortImpl().isRelevance(user))
            sort.setSortingByRelevance(user, false)
        }
        // Turning the choice off is also stored, not only kept in the first instance.
        transactional { assertFalse(UserDefaultSortImpl().isRelevance(user)) }

        // after a restart, a choice set before any read keeps the other users' stored choices
        val other = transactional { XdUser.new().also { sort.setSortingByRelevance(it, true) } }
        // The other user's choice is stored before the restart; the new bean then writes a choice
        // before it reads any.
        restart()
        val restarted = ServiceLocator.getBean("userDefaultSort") as UserDefaultSortImpl
        transactional { restarted.setSortingByRelevance(user, true) }
        // The write for user must not have replaced the stored set with one that holds user alone.
        transactional { assertTrue(restarted.isRelevance(other)) }
    }

    @Test
    fun `issue and article types are registered at start`() {
        // Both types must have ids as soon as the host has started, although this test creates no
        // issue or article.
        host.persistentStore.computeInReadonlyTransaction { txn ->
            assertTrue(host.persistentStore.getEntityTypeId(txn, "Issue", false) >= 0)
            assertTrue(host.persistentStore.getEntityTypeId(txn, "Article", false) >= 0)
        }
    }

    @Test
    fun `the rest docs describe the text fields`() {
        val issueField = TextIssueFieldRestDoc.entities.getValue(TextIssueCustomField::class)
        assertEquals("Represents an issue custom field of the text type.", issueField.text)
        // Of the issue field's properties, value is primary and id is not.
        assertFalse(issueField.properties.getValue("id").isPrimary)
        assertTrue(issueField.properties.getValue("value").isPrimary)
        val value = TextIssueFieldRestDoc.entities.getValue(TextFieldValue::class)
        // Of the value's properties, only id is not primary.
        assertEquals(listOf(false, true, true), listOf("id", "text", "markdownText").map { value.properties.getValue(it).isPrimary })
        assertEquals("The rendered markdown text of the custom field.", value.properties.getValue("markdownText").text)
        val projectField = TextFieldRestDoc().entities.single()
        assertEquals(TextProjectCustomField::class, projectField.entityClass)
        assertEquals("Represents project settings for the text field.", projectField.text)
    }

    @Test
    fun `the mentions refactoring runs the handler on each issue with a text field, newest first, as root`() {
        val ids = transactional {
            val withField = XdProject.new()
            XdTextProjectCustomField.new().project = withField
            val other = XdProject.new()
            // The issues are created at 1, 3, 2 and 4. Three of them are in the project with a
            // text field, one is in the other project, and the issue created at 4 is a draft.
            listOf(1L to withField, 3L to withField, 2L to other, 4L to withField).map { (created, project) ->
                XdIssue.new().apply {
                    this.created = created
                    this.project = project
                    isDraft = created == 4L
                }.entity.id
            }
        }
        val refactoring = RefactoringAddMentionsToTextFields()
        refactoring.apply()
        assertTrue(refactoring.isApplied)
        // The refactoring queues its work as maintenance jobs, so they must finish before the
        // handler's record is read.
        maintenanceJobProcessor.waitForAll(Duration.ofSeconds(10))
        val handled = (ServiceLocator.getBean("issueMentionsChangeHandlerFactory") as IssueMentionsChangeHandlerFactory).handled
        // The expected order is ids[1] (created 3) then ids[0] (created 1), newest first. The
        // issue of the other project and the draft are left out.
        assertEquals(listOf(ids[1], ids[0]), handled.map { it.first.entity.id })
        // Every handled call got the root user.
        assertEquals(setOf(transactional { userService.root }), handled.map { it.second }.toSet())
    }
}
