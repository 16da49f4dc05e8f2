// Stand-in for the host server's web scope helper: puts a saved bean container back on the thread.
package jetbrains.youtrack.api.webr

import jetbrains.youtrack.spring.controller.BeanContainer
import jetbrains.youtrack.spring.controller.WebLocalScope

/**
 * Makes [container] the thread's bean container again; null removes the thread's container.
 */
fun restore(container: BeanContainer?) {
    if (container == null) {
        WebLocalScope.removeLocalBeanContainer()
    } else {
        WebLocalScope.setLocalBeanContainer(container)
    }
}
