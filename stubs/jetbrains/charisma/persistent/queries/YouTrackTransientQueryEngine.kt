// Stand-in for the host server's query engine, the bean "queryEngine".
package jetbrains.charisma.persistent.queries

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.query.QueryEngine

class YouTrackTransientQueryEngine(persistentStore: PersistentEntityStoreImpl) : QueryEngine(persistentStore)
