// Stand-in for the maker's embedded database library: named string settings kept in a store.
package jetbrains.exodus.entitystore

import jetbrains.exodus.env.Store

object Settings {
    @JvmStatic
    fun get(store: Store, name: String): String? = store.get(name)

    @JvmStatic
    fun set(store: Store, name: String, value: String) = store.put(name, value)
}
