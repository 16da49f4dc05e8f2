/*
 * Builds and caches a single-document in-memory Lucene index per entity, so one entity's text can
 * be searched without the shared index. getRAMIndex first checks a soft, size-bounded cache keyed
 * by a number derived from the entity, the index manager's environment and the entity's "updated"
 * value, and reuses the stored reader only when all three really match. On a miss it writes the
 * entity's document into a fresh RAMDirectory, opens a reader and caches it. Any change to
 * "updated" yields a new key, so stale readers are never returned.
 */
package jetbrains.youtrack.textindex

import jetbrains.exodus.core.dataStructures.SoftConcurrentLongObjectCache
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.store.RAMDirectory
import kotlin.jvm.JvmStatic

object RAMIndicesCache {

    private val cache = SoftConcurrentLongObjectCache<Value>(StaticSettings.getRAMIndicesCacheSize())

    @JvmStatic
    fun getRAMIndex(entity: Entity, tim: TextIndexManagerImpl): DirectoryReader {
        val lastUpdated = entity.getProperty("updated") as Long
        val cacheKey = cacheKey(entity, tim, lastUpdated)
        // The key is a plain sum and can collide: localId 5, location hash 100 and updated 1000
        // give 1105, as do localId 6 and updated 999. Checking the manager identity, id and
        // timestamp keeps a colliding entry from being returned.
        cache.tryKey(cacheKey)?.let {
            if (it.tim === tim && it.id == entity.id && it.updated == lastUpdated) {
                return it.dir
            }
        }
        val dir = RAMDirectory()
        val textAnalyzer = tim.textAnalyzer
        val indexWriter = IndexWriter(dir, IndexWriterConfiguration.getRAMIndexWriterConfig(textAnalyzer))
        indexWriter.addDocument(tim.createSingleDocument(entity, tim.getEntityMetaData(entity)))
        // The writer is closed before the reader opens, so the added document is committed and
        // visible to the reader.
        indexWriter.close()
        val reader = DirectoryReader.open(dir)
        cache.cacheObject(cacheKey, Value(entity.id, tim, lastUpdated, reader))
        return reader
    }

    @JvmStatic
    fun hitRate() = cache.hitRate()

    private fun cacheKey(entity: Entity, tim: TextIndexManagerImpl, lastUpdated: Long): Long {
        return entity.id.localId + tim.environment.location.hashCode() + lastUpdated
    }

    private data class Value(val id: EntityId, val tim: TextIndexManagerImpl, val updated: Long, val dir: DirectoryReader)
}
