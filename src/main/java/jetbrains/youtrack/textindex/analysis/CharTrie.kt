/*
 * Maps strings to values in a 256-way tree with one level per char. put builds or walks the path,
 * and a SearchIterator from get matches text one char per hasNext call; next returns the value
 * stored at the node it has reached.
 */
package jetbrains.youtrack.textindex.analysis

class CharTrie<T : Any?> {
    private val root = Node<T>(null)

    fun put(key: String, value: T) {
        var prev = root
        for (i in 0 until key.length) {
            // Only the low eight bits of the folded char pick the child, so chars that share those
            // bits share a branch; an empty key stores nothing.
            val b: Byte = getToLowerCase(key[i]).toInt().toByte()
            var node = prev.subTree[b.toInt() and 0xff]
            if (node == null) {
                node = Node(if (i == key.length - 1) value else null)
                prev.subTree[b.toInt() and 0xff] = node
            } else if (i == key.length - 1) {
                node.value = value
            }
            prev = node
        }
    }

    fun get(): SearchIterator {
        return SearchIterator()
    }

    open inner class SearchIterator {
        private var node: Node<T>? = root
        open fun hasNext(c: Char): Boolean {
            // Once a step misses, node stays null, so every later hasNext is false and next
            // returns null.
            node = if (node != null) node!!.subTree[getToLowerCase(c).toInt().toByte().toInt() and 0xff] else null
            return node != null
        }

        open operator fun next(): T? {
            return if (node != null) node!!.value else null
        }
    }

    private class Node<T : Any?> internal constructor(value: T?) {
        var value: T? = value
        val subTree: Array<Node<T>?> = arrayOfNulls<Node<T>>(256)
    }
}
