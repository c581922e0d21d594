/*
 * Error cases usable both as a single-string result and as a list result.
 */
package org.zalvifen.lib.text

@WillRequireMigrationToRichErrors
sealed interface K3StringErrorsUnion : K3StringOrError, K3ListOfK3StringOrError
