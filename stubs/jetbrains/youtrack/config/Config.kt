// Stand-in for the host server's configuration: its banner providers and the application state.
package jetbrains.youtrack.config

import jetbrains.youtrack.api.application.ApplicationState

interface SystemEventsBannerProvider {
    fun renderBanner(): String?
}

class ApplicationStateHolder {
    @Volatile
    private var state = ApplicationState.STARTING

    fun get() = state

    fun set(state: ApplicationState) {
        this.state = state
    }
}

val applicationStateHolder = ApplicationStateHolder()
