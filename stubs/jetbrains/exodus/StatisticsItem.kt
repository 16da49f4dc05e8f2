// Stand-in for the maker's embedded database library: one statistics value.
package jetbrains.exodus

class StatisticsItem(val total: Long)
