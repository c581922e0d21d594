package org.zalvifen.lib.text

/**
 * A set variable was encountered where it was not allowed
 */
@WillRequireMigrationToRichErrors
data object SetVarNotAllowed : K3StringErrorsUnion
