/*
 * A singleton error case, usable wherever K3StringErrorsUnion results are returned.
 */
package org.zalvifen.lib.text

@WillRequireMigrationToRichErrors
data object MarkerNotAllowed : K3StringErrorsUnion
