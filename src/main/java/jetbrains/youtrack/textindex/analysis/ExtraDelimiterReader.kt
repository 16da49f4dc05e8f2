/*
 * Wraps a Reader and rewrites each chunk in place as it is read. Dot, underscore, apostrophe and,
 * when replaceColon is set, colon become spaces. A '#' at the start or end of a word becomes
 * HARD_SIGN, so it survives tokenizing as part of that word. The two flags carry word-boundary
 * state from one char, and from one read call, to the next.
 */
package jetbrains.youtrack.textindex.analysis

import java.io.IOException
import java.io.Reader

class ExtraDelimiterReader(private val input: Reader, private val replaceColon: Boolean) : Reader() {
    /**
     * Starts true so that a '#' as the very first char counts as the start of a word.
     */
    private var prevIsDelimiter = true
    private var prevIsSharp = false

    @Throws(IOException::class)
    override fun read(cbuf: CharArray, off: Int, len: Int): Int {
        val read = input.read(cbuf, off, len)
        for (i in 0 until read) {
            val c: Char = cbuf[off + i]
            if (isExtraDelimiter(c) || replaceColon && c == COLON) {
                cbuf[off + i] = SPACE
                // A '#' right before a delimiter ends a word, so the char one slot back is
                // replaced; e.g. "d#." yields d, HARD_SIGN, space.
                if (prevIsSharp) {
                    putHardSign(cbuf, off + i - 1)
                }
                prevIsDelimiter = true
                prevIsSharp = false
            } else {
                val isSharp: Boolean = c == SHARP
                // Example "a#b #c": the inner '#' follows a letter and stays, while the one after
                // the space becomes HARD_SIGN.
                if (isSharp && prevIsDelimiter) {
                    cbuf[off + i] = HARD_SIGN
                    prevIsDelimiter = false
                } else {
                    prevIsDelimiter = !isSharp && !isLetterOrDigit(c)
                    if (prevIsDelimiter && prevIsSharp) {
                        putHardSign(cbuf, off + i - 1)
                    }
                }
                prevIsSharp = isSharp
            }
        }
        // A '#' that ends the chunk is treated as ending a word.
        if (prevIsSharp && read > 0) {
            putHardSign(cbuf, off + read - 1)
        }
        return read
    }

    @Throws(IOException::class)
    override fun close() {
        input.close()
    }

    companion object {
        const val DOT = '.'
        const val UNDERLINE = '_'
        const val COLON = ':'
        const val SPACE = ' '
        const val ASTERISK = '*'
        const val SLASH = '/'
        const val BACKSLASH = '\\'
        const val SEMICOLON = ';'
        const val HARD_SIGN = '\u042A'
        const val APOSTROPHE = '\''
        const val SHARP = '#'

        private val EXTRA_DELIMITERS = charArrayOf(
            DOT,
            UNDERLINE,
            APOSTROPHE
        )

        private fun isExtraDelimiter(c: Char): Boolean {
            for (ec in EXTRA_DELIMITERS) {
                if (c == ec) return true
            }
            return false
        }

        private fun putHardSign(cs: CharArray, i: Int) {
            if (0 <= i && i < cs.size) cs[i] = HARD_SIGN
        }
    }
}
