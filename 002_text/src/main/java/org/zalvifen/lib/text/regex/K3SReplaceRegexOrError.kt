/*
 * Sealed result type holding either a parsed replace regex or an error.
 */
package org.zalvifen.lib.text.regex

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors

@WillRequireMigrationToRichErrors
sealed interface K3SReplaceRegexOrError
