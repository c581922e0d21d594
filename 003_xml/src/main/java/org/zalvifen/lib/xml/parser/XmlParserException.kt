/*
 * Wraps a fatal violation in an exception whose message shows the violation's message, the parser
 * context's display text or a placeholder, and any cause.
 */
package org.zalvifen.lib.xml.parser

import com.copperleaf.kudzu.parser.ParserContext
import org.zalvifen.lib.xml.parser.violation.Violation

class XmlParserException(val violation: Violation.Fatal, val context: ParserContext? = null) : Exception(violation.cause) {

    /**
     * Adds the cause line only when the cause is not null.
     */
    private fun errorString(errorText: String): String =
        "${violation.message}:\n$errorText\n".let { text ->
            cause?.run { text + "Cause: $this" }
                ?: text
        }

    override val message: String
        get() = context?.run {
            errorString(toDisplayString())
        } ?: errorString("No context was attached to the error!")
}
