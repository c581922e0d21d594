/*
 * A K3UnicodeSetOrError variant holding one variable id; only its own module can construct it.
 */
package org.zalvifen.lib.text.uset

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors
import org.zalvifen.lib.text.variable.K3VariableId

@WillRequireMigrationToRichErrors
@ExposedCopyVisibility
data class NoSuchStringVar internal constructor(
    val varId: K3VariableId,
) : K3UnicodeSetOrError
