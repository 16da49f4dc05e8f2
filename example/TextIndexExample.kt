// The start: a short program that plays the host server for the text index module. It opens the
// stand-in stores under a data folder, starts a Spring context over the module's packages with the
// host's beans, creates the issues of a file (a line each: "summary | description"), and prints
// the issues that match each query, best first, and those similar to the first issue.
package example

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.env.Environments
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.textindex.HostTextIndexMetaData
import jetbrains.youtrack.core.textindex.IssueScoreBooster
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.mention.IssueMentionsChangeHandlerFactory
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.textindex.TextSearcherImpl
import jetbrains.youtrack.textindex.api.textIndexSettings
import jetbrains.youtrack.textindex.textIndexManagerImpl
import kotlinx.dnq.query.firstOrNull
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.io.File

/**
 * The host's part: its stores and beans, then the module's context, listeners and settings.
 */
class TextIndexHost(dataDir: File) : AutoCloseable {
    val persistentStore = PersistentEntityStoreImpl(Environments.newInstance(File(dataDir, "data")))
    val transientStore = TransientEntityStoreImpl(persistentStore)
    val context = AnnotationConfigApplicationContext()

    init {
        with(context.beanFactory) {
            registerSingleton("textIndexDataEnvironment", Environments.newInstance(File(dataDir, "textindex")))
            registerSingleton("persistentEntityStore", persistentStore)
            registerSingleton("transientEntityStore", transientStore)
            registerSingleton("queryEngine", YouTrackTransientQueryEngine(persistentStore))
            registerSingleton("textIndexMetaData", HostTextIndexMetaData())
            registerSingleton("issueScoreBooster", IssueScoreBooster())
            registerSingleton("issueMentionsChangeHandlerFactory", IssueMentionsChangeHandlerFactory())
        }
        context.scan("jetbrains.youtrack.textindex", "jetbrains.youtrack.watchDog")
        // the context is refreshed in a session, where the bean of the text index user is found or made
        val session = transientStore.beginSession()
        try {
            ServiceLocator.start(context)
            session.commit()
        } finally {
            if (transientStore.threadSession === session) session.abort()
        }
        transactional {
            context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() }
            // the stored settings go into the text index manager
            textIndexSettings
        }
        applicationStateHolder.set(ApplicationState.RUNNING)
    }

    override fun close() {
        applicationStateHolder.set(ApplicationState.STARTING)
        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.stop() }
        context.close()
        ServiceLocator.stop()
    }
}

fun main(args: Array<String>) {
    require(args.size >= 2) { "Arguments: DATA_DIR ISSUES_FILE [QUERY ...]" }
    TextIndexHost(File(args[0])).use {
        transactional {
            for (line in File(args[1]).readLines().filter { it.isNotBlank() }) {
                XdIssue.new().apply {
                    summary = line.substringBefore('|').trim()
                    description = line.substringAfter('|', "").trim()
                }
            }
        }
        textIndexManagerImpl.waitForPendingDocs()
        val textSearcher = ServiceLocator.getBean("textSearcher") as TextSearcherImpl
        transactional {
            for (query in args.drop(2)) {
                println("$query:")
                textSearcher.searchFor(query, XdIssue.entityType).forEach { println("  " + XdIssue.naturalWrap(it).summary) }
            }
            val first = XdIssue.all().firstOrNull() ?: return@transactional
            println("similar to ${first.summary}:")
            textSearcher.findSimilarIssues(first.entity, null).forEach { println("  " + XdIssue.naturalWrap(it).summary) }
        }
    }
}
