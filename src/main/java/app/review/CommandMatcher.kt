/*
 * Classifies an agent's closing message as a success report: non-blank text must match a success
 * word and no failure word, so "Fixed, tests fail" is rejected.
 */
package app.review

/** Tells whether an agent's closing message reports success. */
object CommandMatcher {
    private val success =
        Regex("""\b(pass(es|ed|ing)?|green|done|fixed|works?|succeed(s|ed)?|successful(ly)?|complete[ds]?)\b""", RegexOption.IGNORE_CASE)
    private val failure =
        Regex("""\b(fail(s|ed|ures?)?|not|cannot|unable|broken)\b|n't\b""", RegexOption.IGNORE_CASE)

    fun matches(text: String?): Boolean =
        !text.isNullOrBlank() && success.containsMatchIn(text) && !failure.containsMatchIn(text)
}
