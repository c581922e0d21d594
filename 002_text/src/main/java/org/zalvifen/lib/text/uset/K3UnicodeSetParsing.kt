/*
 * Parses the receiver string into a set or an error through K3UnicodeSetParser, resolving
 * variables with the K3VariableResolver supplied by context.
 */
@file:JvmName("K3UnicodeSetKt")

package org.zalvifen.lib.text.uset

import org.zalvifen.lib.text.WillRequireMigrationToRichErrors
import org.zalvifen.lib.text.variable.K3VariableResolver

@WillRequireMigrationToRichErrors
context(variableResolver: K3VariableResolver)
fun String.toK3UnicodeSet(): K3UnicodeSetOrError = K3UnicodeSetParser.parse(variableResolver, this)
