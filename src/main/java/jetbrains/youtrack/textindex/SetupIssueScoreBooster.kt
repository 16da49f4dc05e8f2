/*
 * Once the service locator has finished initialising, installs the "issueScoreBooster" bean as the
 * document booster of the text index manager; priority 700 sets where this listener runs among
 * others.
 */
package jetbrains.youtrack.textindex

import jetbrains.youtrack.api.textindex.DocumentBooster
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.spring.runtime.ServiceLocatorListener
import org.springframework.stereotype.Service

@LocalScoped
@Service("setupIssueScoreBooster")
class SetupIssueScoreBooster : ServiceLocatorListener {
    override val priority = 700

    override fun onAfterInit() {
        textIndexManagerImpl.documentBooster = ServiceLocator.getBean("issueScoreBooster") as DocumentBooster
    }
}
