// Stand-in for the host server's local bean scope: the bean container of the current thread.
package jetbrains.youtrack.spring.controller

class WebLocalScope {
    companion object {
        private val threadContainer = ThreadLocal<BeanContainer?>()

        /**
         * The thread's container; one is created and set when the thread has none.
         */
        fun getContainer(): BeanContainer =
            threadContainer.get() ?: BeanContainer().also { threadContainer.set(it) }

        fun getContainerDontCreate(): BeanContainer? = threadContainer.get()

        @JvmStatic
        fun setLocalBeanContainer(container: BeanContainer?) {
            if (container == null) threadContainer.remove() else threadContainer.set(container)
        }

        @JvmStatic
        fun removeLocalBeanContainer() {
            threadContainer.remove()
        }
    }
}
