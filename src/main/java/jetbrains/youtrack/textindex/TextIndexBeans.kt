package jetbrains.youtrack.textindex

import jetbrains.youtrack.api.textindex.TextIndexMetaData
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.textindex.settings.TextIndexSettingsFactory

val textIndexManagerImpl: TextIndexManagerImpl get() = ServiceLocator.getBean("textIndexManager") as TextIndexManagerImpl

/**
 * Handed in by the host.
 */
val textIndexMetaData: TextIndexMetaData get() = ServiceLocator.getBean("textIndexMetaData") as TextIndexMetaData

/**
 * It holds no state, so one serves everybody.
 */
val textIndexSettingsFactory = TextIndexSettingsFactory()
