package jetbrains.youtrack.textindex.nodes

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.api.textindex.TextSearcher
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Query tree node of the entities that match a text query, in one field or, when [field] is null,
 * in the whole document.
 */
class TextSearch(private val query: String?, private val field: String?) : NodeBase() {

    override fun instantiate(entityType: String, queryEngine: QueryEngine): Iterable<Entity> {
        val textSearcher = ServiceLocator.getBean("textSearcher") as TextSearcher
        return if (field == null) textSearcher.searchFor(query, entityType) else textSearcher.searchFor(query, entityType, field)
    }
}
