package jetbrains.youtrack.textindex.analysis

/**
 * Both tables cover every char and are filled once from java.lang.Character.
 */
private val LETTERS_OR_DIGITS = BooleanArray(65536) { Character.isLetterOrDigit(it.toChar()) }

private val TO_LOWER_CASE = CharArray(65536) { Character.toLowerCase(it.toChar()) }

fun isLetterOrDigit(c: Char): Boolean = LETTERS_OR_DIGITS[c.code]

fun getToLowerCase(c: Char): Char = TO_LOWER_CASE[c.code]

object CharTables {
    /**
     * False for an empty string, so an empty query never becomes a bare prefix query.
     */
    @JvmStatic
    fun areLettersOrDigits(s: String): Boolean = s.isNotEmpty() && s.all { isLetterOrDigit(it) }

    @JvmStatic
    fun areDigits(s: String): Boolean = s.isNotEmpty() && s.all { Character.isDigit(it) }
}
