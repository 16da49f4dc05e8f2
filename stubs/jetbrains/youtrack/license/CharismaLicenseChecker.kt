// Stand-in for the host server's licence checker, only its disk space check: whether the data
// folder's disk has at least the free space that the property below asks for (100 MB by default).
package jetbrains.youtrack.license

import jetbrains.youtrack.core.persistent.persistentDataEnvironment
import java.io.File

object CharismaLicenseChecker {
    fun isEnoughDiskSpace() =
        File(persistentDataEnvironment.location).usableSpace >= java.lang.Long.getLong("jetbrains.youtrack.minFreeDiskSpace", 100L * 1024 * 1024)
}
