// Stand-in for the host server's database accessors.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.env.Environment
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntityType

val persistentEntityStore: PersistentEntityStoreImpl get() = ServiceLocator.getBean("persistentEntityStore") as PersistentEntityStoreImpl

/** The environment that holds the host's data. */
val persistentDataEnvironment: Environment get() = persistentEntityStore.environment

/** The type id of the entity type, or -1 while the store has none of its entities. */
fun getEntityTypeId(entityType: XdEntityType<*>): Int =
    persistentEntityStore.let { store -> store.computeInReadonlyTransaction { store.getEntityTypeId(it, entityType.entityType, false) } }
