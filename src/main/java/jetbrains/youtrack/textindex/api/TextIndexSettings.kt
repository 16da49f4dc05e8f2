package jetbrains.youtrack.textindex.api

import jetbrains.youtrack.textindex.settings.XdTextIndexSettings
import jetbrains.youtrack.textindex.textIndexSettingsFactory

/**
 * The stored settings, applied to the text index manager on each read.
 */
val textIndexSettings: XdTextIndexSettings get() = textIndexSettingsFactory.getOrCreateSettings()
