/*
 * Sealed result of building a set: either a K3UnicodeSet or DisallowedInKeyboard3.
 */
package org.zalvifen.lib.text.uset

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors

@WillRequireMigrationToRichErrors
sealed interface K3UnicodeSetOrError
