// Stand-in for the maker's embedded database library: byte sequences as its stores see them.
package jetbrains.exodus

interface ByteIterator {
    fun hasNext(): Boolean
    fun next(): Byte
}

interface ByteIterable {
    /** The backing array; only the first [length] bytes belong to the iterable. */
    val bytesUnsafe: ByteArray
    val length: Int
    fun iterator(): ByteIterator
}

class ArrayByteIterable(override val bytesUnsafe: ByteArray, override val length: Int) : ByteIterable {

    /** The bytes that the iterator has not given yet. */
    constructor(rest: ByteIterator) : this(ArrayList<Byte>().apply { while (rest.hasNext()) add(rest.next()) }.toByteArray())

    constructor(bytes: ByteArray) : this(bytes, bytes.size)

    /** [prefix] followed by the bytes of [source]. */
    constructor(prefix: Byte, source: ByteIterable) : this(ByteArray(source.length + 1).also {
        it[0] = prefix
        System.arraycopy(source.bytesUnsafe, 0, it, 1, source.length)
    })

    override fun iterator() = object : ByteIterator {
        private var i = 0
        override fun hasNext() = i < length
        override fun next() = bytesUnsafe[i++]
    }
}
