package org.zalvifen.lib.text.regex

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors

/**
 * Error in the Syntax of the regex, no hints just yet
 */
@WillRequireMigrationToRichErrors
data class SyntaxError(
    val hint: String,
) : K3RegexErrorsUnion
