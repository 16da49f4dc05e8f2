// Stand-in for the host server's application API: lifecycle listeners, the application state, and
// flags that hold for the current thread while a block runs.
package jetbrains.youtrack.api.application

interface AppLifecycleListener {
    fun start()
    fun stop()
}

enum class ApplicationState { STARTING, RUNNING }

class ThreadFlag {
    private val set = ThreadLocal<Boolean>()

    fun <T> runWith(block: () -> T): T {
        val old = set.get()
        set.set(true)
        try {
            return block()
        } finally {
            set.set(old)
        }
    }
}

fun <T> runWith(flag: ThreadFlag, block: () -> T): T = flag.runWith(block)
