// Stand-in for the maker's embedded database library (entity store): the identity of a query,
// written out as text and as a hash.
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.entitystore.EntityIterableHandle
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl

abstract class EntityIterableHandleBase(protected val store: PersistentEntityStoreImpl?) : EntityIterableHandle {
    abstract fun toString(builder: StringBuilder)
    abstract fun hashCode(hash: EntityIterableHandleHash)

    override fun toString() = StringBuilder().also { toString(it) }.toString()
    override fun hashCode() = EntityIterableHandleHash().also { hashCode(it) }.hashCode()
    override fun equals(other: Any?) = other is EntityIterableHandleBase && other.toString() == toString()

    class EntityIterableHandleHash {
        private val text = StringBuilder()

        fun apply(s: String) {
            text.append(s)
        }

        fun applyDelimiter() {
            text.append('\u0000')
        }

        override fun hashCode() = text.toString().hashCode()
    }
}
