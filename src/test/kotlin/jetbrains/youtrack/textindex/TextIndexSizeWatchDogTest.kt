/*
 * Checks the watchdog that counts runs in which the text index folder is too large. The watchdog
 * reindexes after the count exceeds fifteen, or at once when free disk space is below the
 * configured minimum. Indexing is suspended around each check. A rebuild therefore leaves the
 * index empty with its one issue queued, which is how reindexed() detects it.
 */
package jetbrains.youtrack.textindex

import jetbrains.youtrack.watchDog.TextIndexSizeWatchDog
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

class TextIndexSizeWatchDogTest : TextIndexTestBase() {
    /**
     * The bean comes from the current host's context, so it is looked up again on each use.
     */
    private val watchDog get() = host.context.getBean(TextIndexSizeWatchDog::class.java)

    private fun reindexed(): Boolean {
        // This gives background work up to ten seconds to finish before the counts are read.
        manager.waitForAll(Duration.ofSeconds(10))
        // indexing is suspended, so a reindex leaves the index empty and its documents queued
        return manager.totalDocs() == 0L && manager.localPendingDocs() == 1
    }

    @Test
    fun `a large index is collected fifteen times, then rebuilt, and at once when the disk is full`() {
        issue("Export to CSV is slow")
        manager.waitForPendingDocs()
        // While indexing is suspended, a rebuild cannot refill the index before reindexed() looks.
        manager.suspendIndexing()
        watchDog.dangerousMinutes = 5
        watchDog.execute()
        // With a small index, the run resets the count to zero.
        assertEquals(0, watchDog.dangerousMinutes)

        // A file of 1,100,000,000 bytes in the index folder makes the index look large.
        RandomAccessFile(File(manager.location, "large"), "rw").use { it.setLength(1_100_000_000L) }
        // A minimum of zero means the disk never counts as full here.
        System.setProperty("jetbrains.youtrack.minFreeDiskSpace", "0")
        try {
            for (run in 1..15) {
                watchDog.execute()
                assertEquals(run, watchDog.dangerousMinutes)
            }
            // After fifteen runs nothing has been rebuilt yet; the sixteenth run rebuilds and
            // resets the count.
            assertEquals(false, reindexed())
            watchDog.execute()
            assertEquals(0, watchDog.dangerousMinutes)
            assertEquals(true, reindexed())

            // The queued issue is indexed again and indexing suspended once more, so the next
            // rebuild can be seen.
            manager.resumeIndexing()
            manager.waitForPendingDocs()
            manager.suspendIndexing()
            // No disk has Long.MAX_VALUE bytes free, so the disk counts as full and the first run
            // rebuilds.
            System.setProperty("jetbrains.youtrack.minFreeDiskSpace", Long.MAX_VALUE.toString())
            watchDog.execute()
            assertEquals(0, watchDog.dangerousMinutes)
            assertEquals(true, reindexed())
        } finally {
            System.clearProperty("jetbrains.youtrack.minFreeDiskSpace")
        }
    }
}
