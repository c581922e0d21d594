/*
 * A K3UnicodeSetOrError variant carrying a free-text hint, publicly constructible.
 */
package org.zalvifen.lib.text.uset

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors

@WillRequireMigrationToRichErrors
data class SyntaxError(
    val hint: String,
) : K3UnicodeSetOrError
