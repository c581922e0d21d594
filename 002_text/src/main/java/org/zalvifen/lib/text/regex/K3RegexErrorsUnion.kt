/*
 * Sealed error type usable wherever a search or replace regex result is expected.
 */
package org.zalvifen.lib.text.regex

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors

@WillRequireMigrationToRichErrors
sealed interface K3RegexErrorsUnion : K3SearchRegexOrError, K3SReplaceRegexOrError
