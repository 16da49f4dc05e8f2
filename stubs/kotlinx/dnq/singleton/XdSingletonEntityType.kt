// Stand-in for the maker's entity layer: an entity type with one entity, made when first asked.
package kotlinx.dnq.singleton

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.store.container.StoreContainer

abstract class XdSingletonEntityType<T : XdEntity>(entityType: String, storeContainer: StoreContainer) :
    XdEntityType<T>(entityType, storeContainer) {

    abstract fun T.initSingleton()

    fun get(): T = all().firstOrNull() ?: new().apply { initSingleton() }
}
