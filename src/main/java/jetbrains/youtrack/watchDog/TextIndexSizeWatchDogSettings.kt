package jetbrains.youtrack.watchDog

/**
 * Whether the text index size watchdog runs. Default true.
 */
val textIndexSizeWatchDogEnabled: Boolean
    get() = System.getProperty("jetbrains.youtrack.textindex.sizeWatchDog.enabled", "true").toBoolean()

/**
 * When the watchdog runs: every minute unless the property gives another cron expression.
 */
fun computeCron(): String = System.getProperty("jetbrains.youtrack.textindex.sizeWatchDog.cron", "0 * * * * ?")
