/*
 * Exposes text search as a typed query: it wraps the optional source query's entity iterable, the
 * entity type and a TextSearch node over the query text and field into a tree-keeping iterable,
 * which the transient query engine evaluates.
 */
package jetbrains.youtrack.textindex

import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.youtrack.api.textindex.TextSearchProvider
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.textindex.nodes.TextSearch
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("textSearchProvider")
@LocalScoped
class TextSearchProviderImpl : TextSearchProvider {

    /**
     * Not required at injection, so the field may stay uninitialised; search reads it every time
     * it runs.
     */
    @Autowired(required = false)
    lateinit var queryEngine: YouTrackTransientQueryEngine

    override fun <T : XdEntity> search(instance: XdQuery<T>?, entityType: XdEntityType<T>, query: String?, field: String?) = TreeKeepingEntityIterable(
        instance?.entityIterable,
        entityType.entityType,
        TextSearch(query, field),
        queryEngine
    ).asQuery(entityType)
}
