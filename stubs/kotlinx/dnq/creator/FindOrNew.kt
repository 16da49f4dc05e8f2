// Stand-in for the maker's entity layer: find an entity or make one.
package kotlinx.dnq.creator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.firstOrNull

/** The first entity of the type, or a new one set up by [template] (callers pass an empty one). */
fun <T : XdEntity> XdEntityType<T>.findOrNew(template: T.() -> Unit): T = all().firstOrNull() ?: new().apply(template)
