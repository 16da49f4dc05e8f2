/*
 * Maps each character of a string typed on a Latin QWERTY layout to the character on the same key
 * of a Cyrillic layout, and back. replace gives null as soon as any character has no mapping, so
 * mixed or uppercase input yields null.
 */
package jetbrains.youtrack.textindex

import kotlin.jvm.JvmStatic

/**
 * currently supports only russian keyboard layout
 */
object StringReplacement {
    private val replacements: Map<Char, Char> = let {
        val from = arrayOf(
            'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', '[', ']',
            'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', ';',
            'z', 'x', '\u0441', 'v', 'b', 'n', 'm', ',', '.'
        )
        val to = arrayOf(
            'й', 'ц', 'у', 'к', 'е', 'н', 'г', 'ш', 'щ', 'з', 'х', 'ъ',
            'ф', 'ы', 'в', 'а', 'п', 'р', 'о', 'л', 'д', 'ж',
            'я', 'ч', 'c', 'м', 'и', 'т', 'ь', 'б', 'ю'
        )
        // Every forward pair is also added reversed, so one map converts in both directions; a
        // reversed entry replaces a forward one with the same key.
        from.zip(to).toMap().toMutableMap().also {
            for ((k, v) in it.toList()) {
                it[v] = k
            }
        }.toMap()
    }

    @JvmStatic
    fun replace(s: String): String? {
        val sb = StringBuilder()
        for (c in s) {
            sb.append(replacements.get(c) ?: return null)
        }
        return sb.toString()
    }
}
