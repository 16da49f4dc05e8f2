/*
 * Builds text-search queries over entities of one type by wrapping a TextSearch node in a
 * TreeKeepingEntityIterable bound to the query engine; the variants differ only in the field and
 * source they pass.
 */
package jetbrains.youtrack.textindex

import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.textindex.nodes.TextSearch

object TextIndexOperations {
    /**
     * The bean is looked up by name on each call, and the cast throws if it has another type.
     */
    private fun getQueryEngine(): YouTrackTransientQueryEngine {
        return ServiceLocator.getBean("queryEngine") as YouTrackTransientQueryEngine
    }

    fun search(entityType: String, query: String?): TreeKeepingEntityIterable {
        return TreeKeepingEntityIterable(null, entityType, TextSearch(query, null), getQueryEngine())
    }

    /**
     * Unlike search, this passes field to TextSearch instead of null.
     */
    fun searchField(entityType: String, query: String?, field: String?): TreeKeepingEntityIterable {
        return TreeKeepingEntityIterable(null, entityType, TextSearch(query, field), getQueryEngine())
    }

    fun search(
        instance: Iterable<Entity>,
        entityType: String, query: String?
    ): TreeKeepingEntityIterable {
        // Same as the first search, except that instance is passed as the source instead of null.
        return TreeKeepingEntityIterable(
            instance, entityType, TextSearch(query, null),
            getQueryEngine()
        )
    }
}
