/*
 * An error case within K3StringErrorsUnion that carries a K3VariableId.
 */
package org.zalvifen.lib.text

import org.zalvifen.lib.text.variable.K3VariableId

@WillRequireMigrationToRichErrors
data class NoSuchSetVar(val varId: K3VariableId) : K3StringErrorsUnion
