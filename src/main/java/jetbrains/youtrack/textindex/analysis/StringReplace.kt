/*
 * Replaces every literal occurrence of one string with another, reusing compiled patterns from a
 * shared cache.
 */
package jetbrains.youtrack.textindex.analysis

import java.util.regex.Matcher
import java.util.regex.Pattern

import jetbrains.exodus.core.dataStructures.ConcurrentObjectCache

import kotlin.jvm.JvmStatic

object StringReplace {
    private val patternCache = ConcurrentObjectCache<String, Pattern>(100)

    @JvmStatic
    fun replaceAll(source: String, what: String, to: String): String {
        if (!source.contains(what)) return source
        // LITERAL makes regex metacharacters in what match as plain text, and a cache miss stores
        // the new pattern for later calls.
        val pattern = patternCache.tryKey(what) ?: Pattern.compile(what, Pattern.LITERAL).apply {
            patternCache.cacheObject(what, this)
        }
        // quoteReplacement keeps $ and backslashes in to from being read as group references.
        return pattern.matcher(source).replaceAll(Matcher.quoteReplacement(to))
    }
}
