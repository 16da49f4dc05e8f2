// Stand-in for the host server's search API: whether a user's searches sort by relevance.
package jetbrains.charisma.parser.search

import jetbrains.youtrack.core.persistent.user.XdUser

interface UserDefaultSort {
    fun isRelevance(user: XdUser): Boolean
    fun setSortingByRelevance(user: XdUser, relevance: Boolean)
}
