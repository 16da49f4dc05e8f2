// Stand-in for the maker's entity layer: what happens to a link when its target is deleted.
package kotlinx.dnq.link

enum class OnDeletePolicy { CLEAR }
