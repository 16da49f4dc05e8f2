package jetbrains.youtrack.textindex.analysis

import java.io.IOException
import java.io.Reader

/**
 * Replaces whole-word spellings that StandardTokenizer would break up, such as "c++" (which would
 * leave just "c"), by words it keeps as one token. The whole input is read and replaced on the
 * first read.
 */
class BufferedReplacingReader(private val input: Reader) : Reader() {
    private var buffer: CharArray? = null
    private var pos = 0

    @Throws(IOException::class)
    override fun read(cbuf: CharArray, off: Int, len: Int): Int {
        val text = buffer ?: replace(input.readText()).toCharArray().also { buffer = it }
        if (len == 0) return 0
        if (pos >= text.size) return -1
        val count = minOf(len, text.size - pos)
        System.arraycopy(text, pos, cbuf, off, count)
        pos += count
        return count
    }

    @Throws(IOException::class)
    override fun close() {
        input.close()
    }

    companion object {
        /**
         * Keys are matched case-insensitively; each trie value is the key with its replacement.
         */
        private val replacements = CharTrie<Pair<String, String>>().apply {
            put("c++", "c++" to "cplusplus")
        }

        private fun replace(text: String): String {
            var result: StringBuilder? = null
            var copied = 0
            var i = 0
            while (i < text.length) {
                val match = if (i == 0 || !isLetterOrDigit(text[i - 1])) wordAt(text, i) else null
                if (match == null) {
                    ++i
                    continue
                }
                val builder = result ?: StringBuilder(text.length + 16).also { result = it }
                builder.append(text, copied, i).append(match.second)
                i += match.first.length
                copied = i
            }
            return result?.append(text, copied, text.length)?.toString() ?: text
        }

        /**
         * The longest key starting at from and not followed by a letter or digit. The trie only
         * looks at the low byte of each char, so the text is compared with the key once more.
         */
        private fun wordAt(text: String, from: Int): Pair<String, String>? {
            val iterator = replacements.get()
            var found: Pair<String, String>? = null
            var end = from
            while (end < text.length && iterator.hasNext(text[end])) {
                ++end
                val value = iterator.next() ?: continue
                if ((end == text.length || !isLetterOrDigit(text[end])) &&
                    text.regionMatches(from, value.first, 0, value.first.length, ignoreCase = true)) {
                    found = value
                }
            }
            return found
        }
    }
}
