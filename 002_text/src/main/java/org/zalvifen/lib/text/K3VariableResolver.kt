package org.zalvifen.lib.text

import java.util.NoSuchElementException
import org.zalvifen.lib.text.uset.K3UnicodeSet

/**
 * Each lookup defaults to throwing, so an implementation overrides only the variable kinds it
 * supports and fails for the rest.
 */
interface K3VariableResolver {
    /**
     * Resolves a string variable given its ID.
     *
     * @param id The ID of the string
     * @return The resolved value
     * @throws NoSuchElementException if no variable with the provided ID exists.
     */
    @WillRequireMigrationToRichErrors
    @Throws(NoSuchElementException::class)
    fun resolveStringById(id: String): K3String {
        throw NoSuchElementException()
    }

    /**
     * Resolves the strings in a set variable given its ID.
     *
     * @param id The ID of the set
     * @return The resolved set elements as a string list
     * @throws NoSuchElementException if no variable with the provided ID exists.
     */
    @WillRequireMigrationToRichErrors
    @Throws(NoSuchElementException::class)
    fun resolveSetById(id: String): List<K3String> {
        throw NoSuchElementException()
    }

    /**
     * Resolves a Unicode set variable given its ID.
     *
     * @param id The ID of the Unicode set
     * @return The resolved Unicode set
     * @throws NoSuchElementException if no variable with the provided ID exists.
     */
    @WillRequireMigrationToRichErrors
    @Throws(NoSuchElementException::class)
    fun resolveUSetById(id: String): K3UnicodeSet {
        throw NoSuchElementException()
    }


    /**
     * Overrides nothing, so every lookup on it throws NoSuchElementException, as if no variable of
     * any kind were defined.
     */
    object Noop : K3VariableResolver
}
