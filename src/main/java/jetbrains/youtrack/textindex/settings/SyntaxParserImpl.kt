package jetbrains.youtrack.textindex.settings

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.textindex.TextIndexMetaData

/**
 * Turns Markdown into plain text with regular expressions. Code is matched first, so markup
 * inside code blocks and code spans is kept as it is.
 */
class SyntaxParserImpl : TextIndexMetaData.SyntaxParser {

    override fun removeMarkup(entity: Entity, fieldName: String, text: String): String = strip(text)

    override fun extractCode(entity: Entity, fieldName: String, text: String): List<String> {
        return CODE.findAll(text)
            .map { (it.groups["block"] ?: it.groups["code"])!!.value.trim() }
            .filter { it.isNotEmpty() }
            .toList()
    }

    companion object {
        // A fenced block, up to a closing fence like the opening one or to the end of the text.
        private const val FENCE =
            "^[ \\t]*(?<fence>`{3,}|~{3,})[^\\n]*\\n(?<block>(?s:.*?))(?:^[ \\t]*\\k<fence>[ \\t]*$|\\z)"

        // getTextSafe puts a space before single backticks, so a span may end with a space.
        private const val INLINE = "(?<tick>`{1,2})(?<code>[^`]+?)\\k<tick>"

        private val CODE = Regex("$FENCE|$INLINE", RegexOption.MULTILINE)

        private val MARKUP = Regex(
            listOf(
                FENCE,
                INLINE,
                // thematic breaks and setext heading underlines
                "^[ \\t]{0,3}(?<rule>[-*_=])(?:[ \\t]*\\k<rule>){2,}[ \\t]*$",
                // ATX heading, blockquote, list item (with an optional task box)
                "^[ \\t]{0,3}#{1,6}(?=[ \\t]|$)",
                "^[ \\t]{0,3}(?:>[ \\t]?)+",
                "^[ \\t]*(?:[-*+]|\\d{1,9}[.)])[ \\t]+(?:\\[[ xX]\\][ \\t]+)?",
                // inline or reference link and image: the label stays
                "!?\\[(?<label>[^\\]\\n]*)\\](?:\\([^)\\n]*\\)|\\[[^\\]\\n]*\\])",
                "<(?<url>(?:https?|ftp|mailto):[^>\\s]+)>",
                "(?<tag></?[A-Za-z][^<>]*>|<!--(?s:.*?)-->)",
                // emphasis and strikethrough, not inside words
                "(?<![\\w*~])(?<em>\\*{1,3}|_{1,3}|~~)(?=\\S)(?<inner>.+?)(?<=\\S)\\k<em>(?![\\w*~])",
                "\\\\(?<escaped>[!-/:-@\\[-`{-~])"
            ).joinToString("|"),
            RegexOption.MULTILINE
        )

        private fun strip(text: String): String = MARKUP.replace(text) {
            val groups = it.groups
            when {
                groups["block"] != null -> groups["block"]!!.value
                // trimmed, which also drops the space getTextSafe put before the closing backtick
                groups["code"] != null -> groups["code"]!!.value.trim()
                groups["label"] != null -> strip(groups["label"]!!.value)
                groups["url"] != null -> groups["url"]!!.value
                groups["tag"] != null -> " "
                groups["inner"] != null -> strip(groups["inner"]!!.value)
                groups["escaped"] != null -> groups["escaped"]!!.value
                else -> ""
            }
        }
    }
}
