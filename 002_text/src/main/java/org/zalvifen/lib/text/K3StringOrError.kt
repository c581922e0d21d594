/*
 * Sealed return type of String.toK3String, and K3StringErrorsUnion is one of its subtypes.
 */
package org.zalvifen.lib.text

@WillRequireMigrationToRichErrors
sealed interface K3StringOrError
