package jetbrains.youtrack.textindex

import jetbrains.youtrack.core.persistent.issue.XdIssue

object TextUtils {
    /**
     * A frame of a stack trace, such as "at foo.Bar.baz(Bar.java:42)".
     */
    private val STACK_FRAME = Regex("""^\s*at\s+[\w$.<>]+\([^)]*\)\s*$""", RegexOption.MULTILINE)

    /**
     * Whether the issue reports an exception, i.e. its text holds a stack trace.
     */
    @JvmStatic
    fun isException(issue: XdIssue): Boolean = listOfNotNull(issue.summary, issue.description).any { STACK_FRAME.containsMatchIn(it) }
}
