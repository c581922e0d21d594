package org.zalvifen.lib.text.regex

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors
import org.zalvifen.lib.text.variable.K3VariableId

/**
 * No such var exists
 */
@WillRequireMigrationToRichErrors
data class NoSuchSetVar internal constructor(
    val varId: K3VariableId,
) : K3RegexErrorsUnion
