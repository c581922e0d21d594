package org.zalvifen.lib.text.regex

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors

/**
 * A parser error
 */
@WillRequireMigrationToRichErrors
class K3RegexParserError(val error: K3RegexErrorsUnion) : Exception()
