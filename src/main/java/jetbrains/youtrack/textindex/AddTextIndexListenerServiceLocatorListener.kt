/*
 * Hooks text indexing into entity-store changes: once this bean is initialised, after its dependee
 * initModelMetaData, onAfterInit registers a change listener built from textIndexMetaData and
 * textIndexManagerImpl on the transient entity store, then gives the manager the issueScoreBooster
 * bean as its document booster.
 */
package jetbrains.youtrack.textindex

import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter
import jetbrains.youtrack.api.textindex.DocumentBooster
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.gaprest.transientEntityStore
import org.springframework.stereotype.Service

@LocalScoped
@Service("addTextIndexListener")
class AddTextIndexListenerServiceLocatorListener : ServiceLocatorAdapter() {
    init {
        dependees = listOf("initModelMetaData")
    }

    public override fun onAfterInit() {
        val listener = TextIndexEntityStoreChangesListener(textIndexMetaData, textIndexManagerImpl)
        transientEntityStore.addListener(listener)
        textIndexManagerImpl.documentBooster = ServiceLocator.getBean("issueScoreBooster") as DocumentBooster
    }
}
