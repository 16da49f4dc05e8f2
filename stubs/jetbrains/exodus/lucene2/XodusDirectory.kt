// Stand-in for the maker's Lucene directory over its database: the index files live under the
// environment's location, through Lucene's own file-system directory. As in the database, files
// take no lock: the environment has one writer, and an index check reads beside it.
package jetbrains.exodus.lucene2

import jetbrains.exodus.env.Environment
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.store.FilterDirectory
import org.apache.lucene.store.NoLockFactory
import java.io.IOException
import java.nio.file.Path

class XodusDirectory @Throws(IOException::class) constructor(environment: Environment) :
    FilterDirectory(FSDirectory.open(Path.of(environment.location), NoLockFactory.INSTANCE))
