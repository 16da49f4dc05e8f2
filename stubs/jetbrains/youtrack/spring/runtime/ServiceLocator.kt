// Stand-in for the host server's service locator: beans of the running Spring context, listeners run after init.
package jetbrains.youtrack.spring.runtime

import org.springframework.context.ApplicationContext
import org.springframework.context.ConfigurableApplicationContext

object ServiceLocator {
    @Volatile
    private var context: ApplicationContext? = null

    @JvmStatic
    fun getBean(name: String): Any? {
        val current = context ?: throw IllegalStateException("ServiceLocator is not started")
        return current.getBean(name)
    }

    /**
     * Keeps [context] (refreshing it first when it is a context not yet refreshed, so that beans can
     * look others up while they are made), then runs every [ServiceLocatorListener] bean once: lower
     * priority first, each after the listeners named in its dependees.
     */
    fun start(context: ApplicationContext) {
        this.context = context
        if (context is ConfigurableApplicationContext && !context.isActive) {
            context.refresh()
        }
        for (listener in ordered(context.getBeansOfType(ServiceLocatorListener::class.java))) {
            listener.onAfterInit()
        }
    }

    fun stop() {
        context = null
    }

    private fun ordered(listeners: Map<String, ServiceLocatorListener>): List<ServiceLocatorListener> {
        val waiting = listeners.entries.sortedBy { it.value.priority }.toMutableList()
        val done = HashSet<String>()
        val result = ArrayList<ServiceLocatorListener>()
        while (waiting.isNotEmpty()) {
            // dependees that name no listener bean are ignored
            val next = waiting.firstOrNull { (_, listener) ->
                listener.dependees.all { it in done || it !in listeners }
            } ?: throw IllegalStateException("Cyclic dependees among listeners ${waiting.map { it.key }}")
            waiting.remove(next)
            done.add(next.key)
            result.add(next.value)
        }
        return result
    }
}
