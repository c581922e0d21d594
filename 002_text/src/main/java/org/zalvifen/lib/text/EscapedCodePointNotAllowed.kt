/*
 * Singleton error value belonging to the K3StringErrorsUnion family.
 */
package org.zalvifen.lib.text

@WillRequireMigrationToRichErrors
data object EscapedCodePointNotAllowed : K3StringErrorsUnion
