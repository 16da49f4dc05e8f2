// Stand-in for the host server's store container of its older entity types: the same store.
package jetbrains.youtrack.core.legacy

import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.store.container.StoreContainer

object LegacyStoreContainer : StoreContainer {
    override val store get() = transientEntityStore
}
