// Stand-in for the host server's security: the user that the current thread acts as.
package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.user.XdUser

class PrincipalManager {
    private val temporaryPrincipal = ThreadLocal<XdUser?>()

    val currentUser: XdUser? get() = temporaryPrincipal.get()

    fun setTemporaryServerPrincipal(user: XdUser) = temporaryPrincipal.set(user)

    fun unsetTemporaryServerPrincipal() = temporaryPrincipal.remove()
}

val principalManager = PrincipalManager()
