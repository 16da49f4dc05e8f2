/*
 * Checks similarity search and live query matching. Similar issues and articles are looked up
 * either from an entity, which is never in its own result, or from free text. Issue and article
 * data are made per test, and the test waits for the index before asking. matchesQuery is tested
 * against an issue whose summary is changed inside the same transaction. It is then tested with a
 * system property that excepts the issue's project, from an ordinary thread and from a thread with
 * a given name.
 */
package jetbrains.youtrack.textindex

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.project.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.transientEntityStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.concurrent.thread

class SimilarAndMatchTest : TextIndexTestBase() {
    private val login = "Login page crashes on Safari"

    /**
     * The threshold and the score map are passed straight to the searcher; the map is filled with
     * an entry for each issue that is returned.
     */
    private fun similar(id: EntityId, threshold: Float? = null, scores: MutableMap<EntityId, Float>? = null) =
        transactional { summaries(searcher.findSimilarIssues(entity(id), threshold, scores)) }

    @Test
    fun `similar issues share words with the issue, which is not among them`() {
        val id = issue(login, "The login form fails in Safari")
        issue("Safari login crash", "Login fails again")
        issue("Export to CSV is slow")
        manager.waitForPendingDocs()
        val scores = HashMap<EntityId, Float>()
        assertEquals(listOf("Safari login crash"), similar(id, scores = scores))
        // Only the one similar issue gets a score; the source issue is not scored.
        assertEquals(1, scores.size)
        // One above the only score returns nothing, so the threshold works as a minimum score.
        assertEquals(emptyList<Any>(), similar(id, threshold = scores.values.single() + 1))
        transactional {
            // From free text there is no source entity to leave out, so the login issue is found
            // too.
            assertEquals(setOf("Safari login crash", login), summaries(searcher.findSimilarIssues("Safari crash", "", null)).toSet())
            // Blank text gives the shared EMPTY iterable, checked by identity.
            assertSame(EntityIterableBase.EMPTY, searcher.findSimilarIssues(" ", "", null))
        }
    }

    @Test
    fun `similar articles, from an article or from a text`() {
        val id = transactional {
            XdArticle.new().apply { summary = "Safari settings"; description = "How to set up Safari" }.entity.id
        }
        transactional { XdArticle.new().apply { summary = "Safari tips"; description = "Set up Safari quickly" } }
        transactional { XdArticle.new().apply { summary = "Export formats" } }
        manager.waitForPendingDocs()
        transactional {
            // The source article is left out, and "Export formats" shares no word with it.
            assertEquals(listOf("Safari tips"), summaries(searcher.findSimilarArticles(entity(id), null)))
            assertEquals(setOf("Safari tips", "Safari settings"), summaries(searcher.findSimilarArticles("Safari", "", null)).toSet())
        }
    }

    @Test
    fun `ignored fields and the text of drafts do not make issues similar`() {
        val first = issue("Alpha") { entity.addLink("comments", comment("quantum flux capacitor")) }
        issue("Beta") { entity.addLink("comments", comment("quantum flux capacitor")) }
        issue(login)
        // This draft's description repeats the login summary, yet the login issue is not similar
        // to it; the same text with a stack-trace line (next draft) does find it.
        val draft = issue("Printer", "login page crashes on safari") { isDraft = true }
        val reported = issue("Printer", "login page crashes on safari\n  at foo.Bar.baz(Bar.java:42)") { isDraft = true }
        manager.waitForPendingDocs()
        assertEquals(emptyList<Any>(), similar(first))
        assertFalse(login in similar(draft))
        assertTrue(login in similar(reported))
    }

    /**
     * This needs an open session on the thread, which holds here because it is called from the
     * init block that issue() runs in a transaction.
     */
    private fun comment(text: String) = transientEntityStore.threadSession!!.newEntity("IssueComment").apply {
        setProperty("text", text)
    }

    @Test
    fun `an entity matches a query live, by its current text`() {
        // The project is made so that the liveUpdate exception below applies to this issue.
        val id = issue(login) { project = XdProject.new().apply { shortName = "WEB" } }
        transactional {
            assertTrue(searcher.matchesQuery(entity(id), "safari"))
            assertTrue(searcher.matchesQuery(entity(id), "'crashes on'"))
            assertTrue(searcher.matchesQuery(entity(id), "crash", "summary"))
            assertFalse(searcher.matchesQuery(entity(id), "chrome"))
            // The summary is changed in this transaction only; the next check expects matchesQuery
            // to see the new text.
            XdIssue.naturalWrap(entity(id)).apply {
                summary = "Login page crashes on Chrome"
                updated = updated!! + 1
            }
            assertTrue(searcher.matchesQuery(entity(id), "chrome"))
        }
        // With WEB excepted, the same query gives false on an ordinary thread.
        System.setProperty("jetbrains.youtrack.textindex.liveUpdate.projectExceptions", "WEB")
        try {
            transactional { assertFalse(searcher.matchesQuery(entity(id), "chrome")) }
            var strict = false
            // On a thread with this name the test expects true even for the excepted project.
            thread(name = "NotificationAnalyzerJobProcessor-1") {
                strict = transactional { searcher.matchesQuery(entity(id), "chrome") }
            }.join()
            assertTrue(strict)
        } finally {
            System.clearProperty("jetbrains.youtrack.textindex.liveUpdate.projectExceptions")
        }
    }
}
