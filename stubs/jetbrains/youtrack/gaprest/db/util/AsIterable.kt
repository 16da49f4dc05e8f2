// Stand-in for the host server's query helper: the entities of a query, read now.
package jetbrains.youtrack.gaprest.db.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

fun <T : XdEntity> asIterable(query: XdQuery<T>): Iterable<T> = query.asSequence().toList()
