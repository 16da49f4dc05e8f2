/*
 * Base class for the text-index tests: before each test a host is started on a fresh temporary
 * folder, and after it the host is closed. Helpers create issues in their own transactions and
 * return ids. Entities are read back by id inside later transactions, and results are turned into
 * lists of summaries for assertions.
 */
package jetbrains.youtrack.textindex

import example.TextIndexHost
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder

/**
 * Boots the module as the example's host does, on a new data folder for each test.
 */
abstract class TextIndexTestBase {
    /**
     * JUnit 4 needs the rule on a public member, so the annotation is put on the getter.
     */
    @get:Rule
    val folder = TemporaryFolder()

    lateinit var host: TextIndexHost

    val manager get() = textIndexManagerImpl
    /**
     * This is looked up on each access, so after restart() the bean of the new host is used.
     */
    val searcher get() = ServiceLocator.getBean("textSearcher") as TextSearcherImpl

    @Before
    fun start() {
        host = TextIndexHost(folder.root)
    }

    @After
    fun stop() {
        host.close()
    }

    /**
     * The new host opens the same data folder as the closed one.
     */
    fun restart() {
        host.close()
        host = TextIndexHost(folder.root)
    }

    /**
     * init runs after summary and description are set, so it can add to or override them; the id
     * is returned because the entity belongs to this transaction only.
     */
    fun issue(summary: String, description: String = "", init: XdIssue.() -> Unit = {}): EntityId = transactional {
        XdIssue.new().apply {
            this.summary = summary
            this.description = description
            init()
        }.entity.id
    }

    /** The entity of the id in the thread's session. */
    fun entity(id: EntityId): Entity = transientEntityStore.threadSession!!.getEntity(id)

    /**
     * The result keeps the order of the iterable, which ranking tests depend on.
     */
    fun summaries(entities: Iterable<Entity>) = entities.map { it.getProperty("summary") }

    fun search(query: String, entityType: String = "Issue") = transactional { summaries(searcher.searchFor(query, entityType)) }
}
