/*
 * Stores, as one persistent entity, the users who sort by relevance; UserDefaultSortImpl reads its
 * link on first use and rewrites it after changes.
 */
package jetbrains.youtrack.textindex

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdLink0_N

@Suppress("unused")
class XdSortersByRelevanceHolder(entity: Entity) : XdEntity(entity) {

    /**
     * initSingleton sets nothing, so a newly created holder starts with an empty link.
     */
    companion object : XdSingletonEntityType<XdSortersByRelevanceHolder>("SortersByRelevanceHolder", LegacyStoreContainer) {
        override fun XdSortersByRelevanceHolder.initSingleton() {
        }
    }

    /**
     * Deleting a user clears its link here, so deleted users drop out of the stored set.
     */
    val sortersByRelevance: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

}
