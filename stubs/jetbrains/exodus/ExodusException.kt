// Stand-in for the maker's embedded database library: its unchecked exception.
package jetbrains.exodus

open class ExodusException : RuntimeException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)

    companion object {
        @JvmStatic
        fun toExodusException(e: Throwable): RuntimeException = e as? RuntimeException ?: ExodusException(e)
    }
}
