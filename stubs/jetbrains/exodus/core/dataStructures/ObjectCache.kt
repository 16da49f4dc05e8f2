// Stand-in for the maker's embedded database library (caches): a bounded cache that drops the
// least recently used entry, counting hits and misses; a soft cache holds its values softly.
package jetbrains.exodus.core.dataStructures

import java.lang.ref.SoftReference

open class ObjectCache<K, V> @JvmOverloads constructor(private val size: Int, private val soft: Boolean = false) {
    private val map = object : LinkedHashMap<K, Any>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Any>?) = this.size > this@ObjectCache.size
    }
    private var hits = 0L
    private var attempts = 0L

    @Synchronized
    fun tryKey(key: K): V? {
        ++attempts
        return getObject(key)?.also { ++hits }
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun getObject(key: K): V? {
        val value = map[key]
        return (if (soft) (value as SoftReference<V>?)?.get() else value) as V?
    }

    @Synchronized
    fun cacheObject(key: K, value: V) {
        map[key] = if (soft) SoftReference(value) else value as Any
    }

    @Synchronized
    fun remove(key: K) {
        map.remove(key)
    }

    @Synchronized
    fun clear() = map.clear()

    @Synchronized
    fun hitRate(): Float = if (attempts == 0L) 0f else hits.toFloat() / attempts
}

class ConcurrentObjectCache<K, V>(size: Int) : ObjectCache<K, V>(size)

class SoftLongObjectCache<V>(size: Int) : ObjectCache<Long, V>(size, true)

class SoftConcurrentLongObjectCache<V>(size: Int) : ObjectCache<Long, V>(size, true)
