/*
 * Turns plain text into K3String. asK3String wraps any CharSequence through K3String.fromText. The
 * two String parsers need a variable resolver and a mutable marker pool in context, and they pass
 * these to K3StringParser, which returns either a value or an error.
 */
@file:JvmName("K3StringKt")

package org.zalvifen.lib.text

import org.zalvifen.lib.text.variable.K3VariableResolver

fun CharSequence.asK3String(): K3String = K3String.fromText(this)

//region String extensions

@WillRequireMigrationToRichErrors
context(variableResolver: K3VariableResolver, markerPool: K3MutableMarkerPool)
fun String.toK3String(
  allowEscapedCodePoints: Boolean = true,
  allowEscapedMarkers: Boolean = true,
  allowStringVarRefs: Boolean = true,
): K3StringOrError = K3StringParser.parseGeneric(
  variableResolver,
  markerPool,
  this,
  allowEscapedCodePoints,
  allowEscapedMarkers,
  allowStringVarRefs,
)

@WillRequireMigrationToRichErrors
context(variableResolver: K3VariableResolver, markerPool: K3MutableMarkerPool)
fun String.toSetOfK3String(): K3ListOfK3StringOrError = K3StringParser.parseSetVarValue(
  variableResolver,
  markerPool,
  this,
)

//endregion
