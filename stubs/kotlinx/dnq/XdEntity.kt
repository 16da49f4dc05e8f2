// Stand-in for the maker's entity layer (typed entities): an XdEntity wraps an entity of the
// store; its entity type, usually its companion, creates, finds and wraps entities in the thread's
// session of its store container.
package kotlinx.dnq

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.store.container.StoreContainer
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class XdEntity(val entity: Entity) {
    val entityLocalId: Long get() = entity.id.localId

    /** Called once on a new entity, to set its initial values. */
    open fun constructor() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toString()
}

abstract class XdEntityType<T : XdEntity>(val entityType: String, private val storeContainer: StoreContainer) {
    @Suppress("UNCHECKED_CAST")
    private val wrapper by lazy { javaClass.enclosingClass.getConstructor(Entity::class.java) }

    internal val session: TransientStoreSession
        get() = storeContainer.store.threadSession ?: throw IllegalStateException("No session in thread ${Thread.currentThread().name}")

    @Suppress("UNCHECKED_CAST")
    fun naturalWrap(entity: Entity): T = wrapper.newInstance(entity) as T

    fun all(): XdQuery<T> = session.transaction.getAll(entityType).asQuery(this)

    fun new(): T = naturalWrap(session.newEntity(entityType)).also { it.constructor() }
}

open class XdNaturalEntityType<T : XdEntity>(entityType: String, storeContainer: StoreContainer) :
    XdEntityType<T>(entityType, storeContainer)

fun xdBooleanProp() = object : ReadWriteProperty<XdEntity, Boolean> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getProperty(property.name) as Boolean? ?: false

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: Boolean) {
        thisRef.entity.setProperty(property.name, value)
    }
}

private fun <T : Comparable<*>> xdProp() = object : ReadWriteProperty<XdEntity, T?> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getProperty(property.name) as T?

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T?) {
        if (value == null) thisRef.entity.deleteProperty(property.name) else thisRef.entity.setProperty(property.name, value)
    }
}

fun xdStringProp() = xdProp<String>()

/**
 * An unset property reads as null and null deletes it in this stub, unlike Xodus-DNQ, whose
 * xdLongProp is a non-null Long that reads 0 when unset (its nullable form is xdNullableLongProp).
 */
fun xdLongProp() = xdProp<Long>()

fun <T : XdEntity> xdLink0_1(entityType: XdEntityType<T>) = object : ReadWriteProperty<XdEntity, T?> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getLink(property.name)?.let(entityType::naturalWrap)

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T?) {
        thisRef.entity.setLink(property.name, value?.entity)
    }
}

/** Links of the store never lead to deleted entities, which gives the CLEAR policy. */
fun <T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) =
    ReadOnlyProperty<XdEntity, XdMutableQuery<T>> { thisRef, property -> XdMutableQuery(thisRef.entity, property.name, entityType) }
