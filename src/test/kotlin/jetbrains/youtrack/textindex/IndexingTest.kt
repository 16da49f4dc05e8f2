/*
 * Tests the indexing life cycle of the text index manager. Documents follow the creation, change
 * and deletion of issues and articles, and the textUpdated stamp moves only when indexed text
 * changes. Batches wait until the application runs. A restart keeps the index, and a changed
 * setting rebuilds it. Clear, reindex, suspend, resume, check and backup work as expected.
 * Indexing runs in the background, so a test calls waitForPendingDocs before each search.
 */
package jetbrains.youtrack.textindex

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration

class IndexingTest : TextIndexTestBase() {

    @Test
    fun `issues and articles are indexed as they are created, changed and deleted`() {
        val id = issue("Login page crashes on Safari")
        transactional { XdArticle.new().apply { summary = "Release notes"; description = "Safari support" } }
        manager.waitForPendingDocs()
        // Both texts contain Safari, yet a search with no type finds only the issue, and one with
        // Article finds only the article.
        assertEquals(listOf("Login page crashes on Safari"), search("safari"))
        assertEquals(listOf("Release notes"), search("safari", "Article"))

        transactional { XdIssue.naturalWrap(entity(id)).summary = "Login page freezes on Chrome" }
        manager.waitForPendingDocs()
        assertEquals(listOf("Login page freezes on Chrome"), search("chrome"))
        // The old words must be gone from the document, not merely joined by the new ones.
        assertEquals(emptyList<Any>(), search("safari"))

        transactional { entity(id).delete() }
        manager.waitForPendingDocs()
        assertEquals(emptyList<Any>(), search("chrome"))
    }

    @Test
    fun `a change outside the indexed fields keeps the text stamp`() {
        val id = issue("Export to CSV is slow")
        val stamp = transactional { entity(id).getProperty(TextIndexManagerBase.TEXT_UPDATED_PROP) }
        // The updated property is not indexed text, so changing it must leave the stamp as it was.
        transactional { XdIssue.naturalWrap(entity(id)).updated = 1L }
        assertEquals(stamp, transactional { entity(id).getProperty(TextIndexManagerBase.TEXT_UPDATED_PROP) })
    }

    @Test
    fun `batches are indexed only while the application runs, with the score booster of the host`() {
        // The manager's booster is the very bean the host registers as issueScoreBooster.
        assertSame(ServiceLocator.getBean("issueScoreBooster"), manager.documentBooster)
        applicationStateHolder.set(ApplicationState.STARTING)
        issue("Dark theme colours")
        // Waiting three times the longest indexing transaction gives a batch time to run if one
        // were allowed to; while the state is STARTING, none may.
        Thread.sleep(3 * StaticSettings.getMaxIndexingTxnDuration())
        assertEquals(emptyList<Any>(), search("dark"))
        applicationStateHolder.set(ApplicationState.RUNNING)
        manager.waitForPendingDocs()
        assertEquals(listOf("Dark theme colours"), search("dark"))
    }

    @Test
    fun `a restart keeps the index and queues what changed while the module was away`() {
        // a change and each new stamp leave deleted documents ahead of the next issue's
        val other = transactional { (1..12).map { XdIssue.new().apply { summary = "Release notes $it" } }.first().entity.id }
        manager.waitForPendingDocs()
        transactional { XdIssue.naturalWrap(entity(other)).summary = "Login page crashes on Safari" }
        manager.waitForPendingDocs()
        val id = issue("Export to CSV is slow")
        manager.waitForPendingDocs()
        // The last committed stamp survives the restart, so the index is kept rather than rebuilt.
        val lastIndexed = manager.lastTextIndexUpdated
        restart()
        assertEquals(lastIndexed, manager.lastTextIndexUpdated)
        assertEquals(listOf("Export to CSV is slow"), search("csv"))

        // With the host closed, the store is changed directly, as if while the module was away: an
        // indexed issue is deleted and a new issue is written with a stamp one past the last
        // indexed one.
        host.close()
        host.persistentStore.executeInTransaction { txn ->
            txn.getEntity(id).delete()
            txn.newEntity("Issue").apply {
                setProperty("summary", "Dark theme colours")
                setProperty(TextIndexManagerBase.TEXT_UPDATED_PROP, lastIndexed + 1)
            }
        }
        // On this start, the document of the deleted issue must go. The new issue must be queued
        // because lastIndexed + 1 is newer than the last stamp committed, which is the test
        // QueueNotIndexedDocumentsJob applies.
        host = example.TextIndexHost(folder.root)
        manager.waitForPendingDocs()
        assertEquals(emptyList<Any>(), search("csv"))
        assertEquals(listOf("Dark theme colours"), search("dark"))
    }

    @Test
    fun `a changed index setting rebuilds the index on the next start`() {
        issue("Export to CSV is slow")
        issue("Dark theme colours")
        manager.waitForPendingDocs()
        // a stop word alone finds every issue
        assertEquals(2, search("to").size)
        host.close()
        // Making to an exception to the stop words changes an index setting, so the next start
        // rebuilds the index. startSuspended holds that rebuild back until resumeIndexing.
        System.setProperty("jetbrains.youtrack.textindex.stopWordExceptions", "to")
        System.setProperty("jetbrains.youtrack.textindex.startSuspended", "true")
        try {
            host = example.TextIndexHost(folder.root)
            // The rebuilt index starts empty, with a last stamp of 0 and no hits.
            assertEquals(0L, manager.lastTextIndexUpdated)
            assertEquals(emptyList<Any>(), search("csv"))
            manager.resumeIndexing()
            manager.waitForPendingDocs()
            // Now to is indexed as a word, so it finds only the issue that contains it.
            assertEquals(listOf("Export to CSV is slow"), search("to"))
        } finally {
            // The properties are cleared even when an assert fails, so later tests start with the
            // default settings.
            System.clearProperty("jetbrains.youtrack.textindex.stopWordExceptions")
            System.clearProperty("jetbrains.youtrack.textindex.startSuspended")
        }
    }

    @Test
    fun `reindex, clear, suspend and resume, counts and size`() {
        issue("Login page crashes on Safari")
        issue("Export to CSV is slow")
        manager.waitForPendingDocs()
        // the two issues and the document of the last indexed stamp
        assertEquals(3L, manager.totalDocs())
        val size = manager.storeSize

        manager.clearIndex()
        assertEquals(0L, manager.totalDocs())
        // Clearing must shrink the store below the size it had with three documents.
        assertTrue(manager.storeSize < size)
        assertEquals(emptyList<Any>(), search("safari"))
        manager.reindex()
        manager.waitForPendingDocs()
        assertEquals(3L, manager.totalDocs())
        assertEquals(listOf("Login page crashes on Safari"), search("safari"))

        manager.suspendIndexing()
        issue("Dark theme colours")
        // While indexing is suspended, the new issue waits in the local queue, and the total
        // pending count includes it.
        assertEquals(1, manager.localPendingDocs())
        assertTrue(manager.pendingDocs() >= 1)
        manager.waitForPendingDocs()
        // waitForPendingDocs returned while indexing was suspended, yet the issue is still not
        // searchable.
        assertEquals(emptyList<Any>(), search("dark"))
        manager.resumeIndexing()
        manager.waitForPendingDocs()
        // The wait for all jobs lets background work finish, so the pending count can reach 0
        // before it is checked.
        manager.waitForAll(Duration.ofSeconds(10))
        assertEquals(0, manager.pendingDocs())
        assertEquals(listOf("Dark theme colours"), search("dark"))
    }

    @Test
    fun `check index runs when its setting is on`() {
        issue("Export to CSV is slow")
        manager.waitForPendingDocs()
        val out = System.out
        val printed = ByteArrayOutputStream()
        // System.out is captured because that is where the check prints its report.
        System.setOut(PrintStream(printed, true))
        try {
            manager.checkIndex()
            manager.waitForAll(Duration.ofSeconds(10))
            // With the setting off, checkIndex prints nothing.
            assertEquals("", printed.toString())
            System.setProperty("jetbrains.youtrack.textindex.checkIndexOnError", "true")
            manager.checkIndex()
            manager.waitForAll(Duration.ofSeconds(10))
        } finally {
            System.setOut(out)
            System.clearProperty("jetbrains.youtrack.textindex.checkIndexOnError")
        }
        // The printed text is passed as the message so that a failure shows what the check
        // reported.
        assertTrue(printed.toString(), printed.toString().contains("No problems were detected"))
    }

    @Test
    fun `a backup pins the index and holds indexing until it is finished`() {
        // The test first calls finishBackup, which must be allowed with no backup open, so it
        // starts from a known state.
        manager.finishBackup()
        manager.prepareBackup()
        assertTrue(manager.suspended)
        // A second prepare while a backup is open throws.
        assertThrows(IllegalStateException::class.java) { manager.prepareBackup() }
        manager.finishBackup()
        // Finishing the backup lifts the suspension that prepareBackup set.
        assertEquals(false, manager.suspended)
        // After a finish, a whole prepare and finish cycle works again.
        manager.prepareBackup()
        manager.finishBackup()
    }
}
