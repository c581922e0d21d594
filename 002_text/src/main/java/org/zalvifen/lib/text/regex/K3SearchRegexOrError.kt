package org.zalvifen.lib.text.regex

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors

/**
 * Correctly parsed state or error
 */
@WillRequireMigrationToRichErrors
sealed interface K3SearchRegexOrError
