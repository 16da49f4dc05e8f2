// Stand-in for the host's service-locator listener base: default priority, settable dependees, empty onAfterInit.
package jetbrains.springframework.configuration.runtime

import jetbrains.youtrack.spring.runtime.ServiceLocatorListener

open class ServiceLocatorAdapter : ServiceLocatorListener {
    override val priority: Int = 0

    override var dependees: List<String> = emptyList()

    override fun onAfterInit() {}
}
