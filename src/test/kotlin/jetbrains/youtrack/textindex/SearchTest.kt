/*
 * Checks full-text issue search from query to result. Before each test four issues with fixed
 * summaries and descriptions are created, and the test waits until the index has taken them. Each
 * test then queries through the searcher bean, the static TextIndexOperations or the search
 * provider bean, and compares the summaries that come back. Lists are compared where ranking
 * matters and sets where it does not. Tests that set system properties clear them in finally, so
 * later tests see the defaults.
 */
package jetbrains.youtrack.textindex

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.project.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test

class SearchTest : TextIndexTestBase() {
    private val login = "Login page crashes on Safari"
    private val export = "Export to CSV is slow"
    private val theme = "Dark theme colours"
    private val report = "Crash report"
    /**
     * Kept so that one test can restrict searches to this issue alone.
     */
    private lateinit var exportId: jetbrains.exodus.entitystore.EntityId

    @Before
    fun issues() {
        issue(login, "The form fails to open")
        // This description holds "login", the dotted exception name and "kt:42", which the field,
        // exact-match and colon tests rely on.
        exportId = issue(export, "Fails after login with java.lang.NullPointerException at LoginController.kt:42")
        // This text holds a #-word and a fenced code block; the code-field test looks for
        // darkPurple.
        issue(theme, "The palette, #urgent:\n```\nval accent = darkPurple\n```\n")
        // These are the words of the export issue's exception without the dots, so only an exact
        // (quoted) match can tell the two apart.
        issue(report, "java lang NullPointerException seen in Safari")
        // Without this wait the searches could run before the four issues are indexed.
        manager.waitForPendingDocs()
    }

    private fun searchField(query: String, field: String) = transactional { summaries(searcher.searchFor(query, "Issue", field)) }

    @Test
    fun `words, wildcards, phrases and exact matches find their issues`() {
        // "Crash report" has no "page", so the every-word rule keeps it out.
        assertEquals(listOf(login), search("crash page"))
        assertEquals(setOf(login, report), search("Safar*").toSet())
        assertEquals(listOf(export), search("*xport"))
        assertEquals(listOf(export), search("\"to CSV\""))
        // Single quotes ask for the text with its punctuation; the report issue has spaces instead
        // of dots, so it is not found.
        assertEquals(listOf(export), search("'java.lang.NullPointerException'"))
        assertEquals(setOf(export, report), search("java lang NullPointerException").toSet())
        // This line and the next show that the prefix matches whatever the case of the query.
        assertEquals(setOf(export, report), search("java.lang.null*").toSet())
        assertEquals(setOf(export, report), search("java.lang.Null*").toSet())
    }

    @Test
    fun `every word must match, stop words alone give all, an empty query nothing`() {
        assertEquals(emptyList<Any>(), search("crash export"))
        // A query of stop words alone gives all four issues.
        assertEquals(4, search("the").size)
        assertEquals(emptyList<Any>(), transactional { summaries(searcher.searchFor("", "Issue")) })
    }

    @Test
    fun `sharp words and colon forms are searched as preprocessed`() {
        assertEquals(listOf(theme), search("#urgent"))
        // The plain word does not match "#urgent", which is indexed as one form.
        assertEquals(emptyList<Any>(), search("urgent"))
        assertEquals(listOf(export), search("kt:42"))
    }

    @Test
    fun `a match in the title ranks first`() {
        // Both issues contain "Safari", but only the login issue has it in its summary, so it must
        // come first.
        assertEquals(listOf(login, report), search("safari"))
    }

    @Test
    fun `without hits the keyboard layout and then the prefix are tried`() {
        // With the default stemmer the layout fallback finds nothing.
        assertEquals(emptyList<Any>(), search("ыфафкш"))
        manager.useRussianStemmer = true
        // the cached query is the same; its fallback now applies
        assertEquals(setOf(login, report), search("ыфафкш").toSet())
        // No word is "safa" itself; the prefix fallback finds both Safari issues, whatever the
        // case.
        assertEquals(setOf(login, report), search("safa").toSet())
        assertEquals(setOf(login, report), search("Safa").toSet())
    }

    @Test
    fun `a search in one field or in given issues finds only those`() {
        // The login issue has "login" in its summary and the export issue only in its description,
        // hence this order.
        assertEquals(listOf(login, export), search("login"))
        assertEquals(listOf(login), searchField("login", "summary"))
        assertEquals(listOf(theme), searchField("darkPurple", "code"))
        transactional {
            // These restrict the search to the given entities, so the login issue is left out
            // although it matches.
            assertEquals(listOf(export), summaries(searcher.findIssues(listOf(entity(exportId)), "login")))
            assertEquals(listOf(export), summaries(TextIndexOperations.search(listOf(entity(exportId)), "Issue", "login")))
            assertEquals(listOf(login), summaries(TextIndexOperations.searchField("Issue", "login", "summary")))
            assertEquals(listOf(login, export), summaries(TextIndexOperations.search("Issue", "login")))
            // the description fallback prefix logi* finds login there too
            assertEquals(listOf(login, export), summaries(searcher.findIssuesForCommandSuggest(null, "Logi")))
            // The bean is fetched by name; its search returns issues, which are mapped to
            // summaries here.
            val provider = ServiceLocator.getBean("textSearchProvider") as TextSearchProviderImpl
            assertEquals(listOf(login, export), provider.search(null, XdIssue, "login", null).asSequence().map { it.summary }.toList())
        }
    }

    @Test
    fun `c++ is a word of its own`() {
        issue("Build with c++ fails")
        issue("Build with c fails")
        manager.waitForPendingDocs()
        // The phrase "c++" must not match the issue that has only "c".
        assertEquals(listOf("Build with c++ fails"), search("\"c++\""))
    }

    @Test
    fun `issues of excepted projects get no exact match`() {
        // Comma-separated project short names whose issues are left out of exact matching.
        System.setProperty("jetbrains.youtrack.textindex.exactMatch.projectExceptions", "ZZZ,WEB")
        try {
            // The init block runs in the same transaction, so the new project is saved with the
            // issue.
            issue("Proxy error", "See proxy.pac(3)") { project = XdProject.new().apply { shortName = "WEB" } }
            issue("Proxy failure", "See proxy.pac(3)")
            manager.waitForPendingDocs()
            // Both descriptions hold the quoted text, but the issue in WEB gets no exact match.
            assertEquals(listOf("Proxy failure"), search("'proxy.pac(3)'"))
            // Plain words still find both issues, excepted project or not.
            assertEquals(2, search("proxy pac").size)
        } finally {
            System.clearProperty("jetbrains.youtrack.textindex.exactMatch.projectExceptions")
        }
    }

    @Test
    fun `exact match needs the punctuation and may be switched off`() {
        // No issue holds this mix of space and dot, so the exact query finds nothing.
        assertEquals(emptyList<Any>(), search("'java lang.NullPointerException'"))
        System.setProperty("jetbrains.youtrack.textindex.exactMatchAllowed", "false")
        try {
            // With exact matching off, the quoted query is still answered; only non-emptiness is
            // checked.
            assertFalse(search("'java.lang.NullPointerException'").isEmpty())
        } finally {
            System.clearProperty("jetbrains.youtrack.textindex.exactMatchAllowed")
        }
    }
}
