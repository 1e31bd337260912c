/*
 * Wraps a compiled regular expression with helpers to replace, fully match and split input, and
 * prints as the pattern itself.
 */
package app.purchase

import java.io.Serializable
import java.util.ArrayList
import java.util.regex.Pattern

class SerializablePattern(private val pattern: Pattern) : Serializable {
    constructor(regex: String) : this(Pattern.compile(regex))

    fun replaceAll(input: CharSequence, replacement: String): String {
        return pattern.matcher(input).replaceAll(replacement)
    }

    fun matches(input: CharSequence): Boolean {
        return pattern.matcher(input).matches()
    }

    fun split(input: CharSequence, limit: Int): List<String> {
        require(limit >= 0) { "Limit must be non-negative, but was $limit." }
        val matcher = pattern.matcher(input)
        // No match, or a limit of 1, returns the whole input as the only element.
        if (!matcher.find() || limit == 1) return listOf(input.toString())

        val result = ArrayList<String>(if (limit > 0) limit.coerceAtMost(10) else 10)
        var lastStart = 0
        // This is -1 when limit is 0, so no cap applies; with limit 3 the loop stops after two
        // pieces and the remainder becomes the third.
        val maxSize = limit - 1
        do {
            result.add(input.subSequence(lastStart, matcher.start()).toString())
            lastStart = matcher.end()

            if (maxSize >= 0 && result.size == maxSize) {
                break
            }
        } while (matcher.find())

        result.add(input.subSequence(lastStart, input.length).toString())
        return result
    }

    override fun toString(): String {
        return pattern.toString()
    }
}
