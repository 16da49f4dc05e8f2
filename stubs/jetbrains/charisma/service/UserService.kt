// Stand-in for the host server's user service: the root user, made when first asked for.
package jetbrains.charisma.service

import jetbrains.youtrack.core.persistent.user.XdUser

class UserService {
    val root: XdUser
        get() = XdUser.all().asSequence().firstOrNull { it.login == "root" } ?: XdUser.new().apply { login = "root" }
}

val userService = UserService()
