// Stand-in for the host server's accessor of its transient store bean.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.spring.runtime.ServiceLocator

val transientEntityStore: TransientEntityStore get() = ServiceLocator.getBean("transientEntityStore") as TransientEntityStore
