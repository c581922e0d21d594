package org.zalvifen.lib.text

/**
 * General syntax error
 */
@WillRequireMigrationToRichErrors
data class SyntaxError(val hint: String) : K3StringErrorsUnion
