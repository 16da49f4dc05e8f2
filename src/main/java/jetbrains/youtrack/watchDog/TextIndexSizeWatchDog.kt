/*
 * Watches the text index's disk usage and escalates when it looks oversized. Below 1 GB the danger
 * counter resets; above it, usage beyond database plus blob usage, or failed license disk-space
 * checks, bump the counter. Early dangerous runs garbage-collect the index, later ones construct a
 * ReindexJob, and low disk space constructs one regardless.
 */
package jetbrains.youtrack.watchDog

import jetbrains.exodus.entitystore.PersistentEntityStoreStatistics
import jetbrains.exodus.env.EnvironmentStatistics
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.persistentDataEnvironment
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.license.CharismaLicenseChecker
import jetbrains.youtrack.scheduling.LocalCronScheduling
import jetbrains.youtrack.textindex.async.ReindexJob
import jetbrains.youtrack.textindex.textIndexManagerImpl
import mu.KLogging
import org.springframework.stereotype.Service

@Service(value = "textIndexSizeWatchDog")
@LocalScoped
class TextIndexSizeWatchDog : LocalCronScheduling() {
    /**
     * Counts dangerous runs for execute; reset only on a small index or after a ReindexJob is
     * created.
     */
    @Volatile
    var dangerousMinutes: Int = 0
    override val cron: String by lazy { computeCron() }
    override fun shouldSchedule() = textIndexSizeWatchDogEnabled
    override fun shouldExecute() = textIndexSizeWatchDogEnabled
    override fun execute() {
        val tim = textIndexManagerImpl
        val textIndexUsage = tim.environment.statistics.getStatisticsItem(EnvironmentStatistics.Type.DISK_USAGE).total
        // A text index below 1 GB is never considered dangerous
        if (textIndexUsage < 1000000000L) {
            dangerousMinutes = 0
            return
        }
        val dbUsage = persistentDataEnvironment.statistics.getStatisticsItem(EnvironmentStatistics.Type.DISK_USAGE).total
        val blobsUsage = persistentEntityStore.statistics.getStatisticsItem(PersistentEntityStoreStatistics.Type.BLOBS_DISK_USAGE).total
        // Example: index 5 GB, db 3 GB, blobs 1 GB gives 5 > 4, so this run counts as dangerous.
        if (textIndexUsage > dbUsage + blobsUsage || !CharismaLicenseChecker.isEnoughDiskSpace()) {
            logger.info { "Text index grows rapidly, current usage: ${textIndexUsage / (1024 * 1024)} MB; db grows: $dbUsage, blobs grows: $blobsUsage; dangerous minutes: $dangerousMinutes" }
            ++dangerousMinutes
            // Runs 1 through 15 only gc; the 16th creates a ReindexJob and resets the counter.
            when (dangerousMinutes) {
                in 1..15 -> {
                    logger.info { "The situation is dangerous, trying to gc text index" }
                    tim.environment.gc()
                }
                else -> {
                    logger.info { "Gc does not help, killing text index and recreating" }
                    ReindexJob(tim)
                    dangerousMinutes = 0
                }
            }
        }
        // Checked separately from the block above, so a low-disk run may both gc and create a
        // ReindexJob, or create two.
        if (!CharismaLicenseChecker.isEnoughDiskSpace()) {
            logger.info { "Low disk space, killing text index..." }
            ReindexJob(tim)
            dangerousMinutes = 0
        }
    }

    companion object : KLogging()
}
