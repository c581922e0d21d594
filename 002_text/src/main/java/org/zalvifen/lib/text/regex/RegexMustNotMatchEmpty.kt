package org.zalvifen.lib.text.regex

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors

/**
 * Regex must have a matching constraint within, we don't allow empty matching
 */
@WillRequireMigrationToRichErrors
data class RegexMustNotMatchEmpty(
    val string: String,
) : K3RegexErrorsUnion
