// Stand-in for the host server's service-locator listener: code run once the Spring context is up.
package jetbrains.youtrack.spring.runtime

interface ServiceLocatorListener {
    /** Lower runs first. */
    val priority: Int

    /** Bean names of listeners that must run before this one. */
    val dependees: List<String>
        get() = emptyList()

    fun onAfterInit()
}
