// Stand-in for the host server's user entities: plain entity wrappers.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", TransientStoreContainer)

    var login by xdStringProp()
}

/** The user that the server's own jobs run as. */
class XdSystemUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdSystemUser>("SystemUser", TransientStoreContainer)
}
