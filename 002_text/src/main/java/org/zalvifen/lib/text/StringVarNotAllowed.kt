package org.zalvifen.lib.text

/**
 * A string variable was encountered where it was not allowed
 */
@WillRequireMigrationToRichErrors
data object StringVarNotAllowed : K3StringErrorsUnion
