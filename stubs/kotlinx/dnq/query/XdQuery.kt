// Stand-in for the maker's entity layer (typed queries): typed entities over query results.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityIterable: EntityIterable
    fun asSequence(): Sequence<T>
}

private class XdIterableQuery<T : XdEntity>(override val entityIterable: EntityIterable, private val wrap: (Entity) -> T) : XdQuery<T> {
    override fun asSequence() = entityIterable.asSequence().map(wrap)
}

private fun <T : XdEntity> List<T>.asQuery(): XdQuery<T> {
    val byEntity = associateBy { it.entity }
    return XdIterableQuery(EntityIterableBase.of(null, map { it.entity })) { byEntity.getValue(it) }
}

/** The entities that [owner] links under [linkName]. */
class XdMutableQuery<T : XdEntity>(private val owner: Entity, private val linkName: String, private val entityType: XdEntityType<T>) : XdQuery<T> {
    override val entityIterable: EntityIterable get() = owner.getLinks(linkName)

    override fun asSequence() = entityIterable.asSequence().map(entityType::naturalWrap)

    fun add(entity: T) = owner.addLink(linkName, entity.entity)

    fun remove(entity: T) = owner.deleteLink(linkName, entity.entity)
}

fun <T : XdEntity> EntityIterable.asQuery(entityType: XdEntityType<T>): XdQuery<T> = XdIterableQuery(this, entityType::naturalWrap)

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()

fun <T : XdEntity> XdQuery<T>.toSet(): Set<T> = asSequence().toSet()

/**
 * This stub walks every entity, so the count is exact, unlike Xodus-DNQ, whose roughSize reads the
 * entity iterable's rough size, which may be only an estimate.
 */
fun XdQuery<*>.roughSize(): Int = asSequence().count()

fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(mapping: (S) -> T?): XdQuery<T> =
    asSequence().mapNotNull(mapping).distinct().toList().asQuery()

fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, *>, asc: Boolean = true): XdQuery<T> {
    val sorted = asSequence().sortedWith(compareBy { property.get(it) as Comparable<*>? }).toList()
    return (if (asc) sorted else sorted.asReversed()).asQuery()
}
