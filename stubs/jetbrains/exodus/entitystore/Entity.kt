// Stand-in for the maker's embedded database library (entity store): entities, their ids and the
// store's exceptions.
package jetbrains.exodus.entitystore

import jetbrains.exodus.ExodusException
import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase

interface EntityId {
    val typeId: Int
    val localId: Long
}

class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId, java.io.Serializable {
    override fun equals(other: Any?) = other is EntityId && other.typeId == typeId && other.localId == localId
    override fun hashCode() = typeId * 31 + localId.hashCode()
    override fun toString() = "$typeId-$localId"

    fun toString(builder: StringBuilder) {
        builder.append(typeId).append('-').append(localId)
    }

    fun toHash(hash: EntityIterableHandleBase.EntityIterableHandleHash) {
        hash.apply(typeId.toString())
        hash.applyDelimiter()
        hash.apply(localId.toString())
    }
}

/**
 * This stub Entity has no blobs, no lists of property or link names and no ordering, all of which
 * the library's Entity interface provides.
 */
interface Entity {
    val id: EntityId
    val type: String
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>): Boolean
    fun deleteProperty(name: String): Boolean
    fun getLink(name: String): Entity?
    fun getLinks(name: String): EntityIterable
    fun addLink(name: String, target: Entity): Boolean
    fun setLink(name: String, target: Entity?): Boolean
    fun deleteLink(name: String, target: Entity): Boolean
    fun delete(): Boolean
}

open class EntityStoreException(message: String) : ExodusException(message)

class EntityRemovedInDatabaseException(entityType: String, id: EntityId) :
    EntityStoreException("$entityType $id was removed")
