/*
 * Looks up strings, string lists and Unicode sets by variable id. Each lookup throws
 * NoSuchElementException by default, so an implementation overrides only the kinds it supports,
 * and the other kinds behave like missing variables.
 */
package org.zalvifen.lib.text.variable

import java.util.NoSuchElementException

import org.zalvifen.lib.text.K3String
import org.zalvifen.lib.text.WillRequireMigrationToRichErrors
import org.zalvifen.lib.text.uset.K3UnicodeSet

interface K3VariableResolver {
    @WillRequireMigrationToRichErrors
    @Throws(NoSuchElementException::class)
    fun resolveStringById(id: K3VariableId): K3String = throw NoSuchElementException()

    @WillRequireMigrationToRichErrors
    @Throws(NoSuchElementException::class)
    fun resolveSetById(id: K3VariableId): List<K3String> = throw NoSuchElementException()

    @WillRequireMigrationToRichErrors
    @Throws(NoSuchElementException::class)
    fun resolveUSetById(id: K3VariableId): K3UnicodeSet = throw NoSuchElementException()

    /**
     * Resolves nothing, because every lookup throws.
     */
    object Noop : K3VariableResolver
}
