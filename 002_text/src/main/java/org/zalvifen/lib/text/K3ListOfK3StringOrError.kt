/*
 * Sealed result type whose Success case carries a list of K3String.
 */
package org.zalvifen.lib.text

@WillRequireMigrationToRichErrors
sealed interface K3ListOfK3StringOrError {
    @WillRequireMigrationToRichErrors
    data class Success(val value: List<K3String>) : K3ListOfK3StringOrError
}
