// Stand-in for the maker's entity layer: where an entity type finds its transient store.
package kotlinx.dnq.store.container

import jetbrains.exodus.database.TransientEntityStore

interface StoreContainer {
    val store: TransientEntityStore
}
