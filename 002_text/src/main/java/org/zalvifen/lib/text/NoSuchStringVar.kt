package org.zalvifen.lib.text

import org.zalvifen.lib.text.variable.K3VariableId

/**
 * Variable Id does not resolve with the current variable resolver
 */
@WillRequireMigrationToRichErrors
data class NoSuchStringVar internal constructor(
    val varId: K3VariableId
) : K3StringErrorsUnion
