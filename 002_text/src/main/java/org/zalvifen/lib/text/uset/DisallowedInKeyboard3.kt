/*
 * An error result that carries a hint and is returned in place of a set.
 */
package org.zalvifen.lib.text.uset

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors

@WillRequireMigrationToRichErrors
data class DisallowedInKeyboard3(
    val hint: String,
) : K3UnicodeSetOrError
