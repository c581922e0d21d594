package org.zalvifen.lib.text.regex

import org.zalvifen.lib.text.K3String
import org.zalvifen.lib.text.variable.K3VariableId
import kotlin.ranges.IntRange

/**
 * Result of a search, holding the captured matches by group
 */
class K3SearchResult(
    private val matches: List<CapturedMatch?>,
) {
    /**
     * Captured match output
     */
    sealed interface CapturedMatch {
        /**
         * The text that we captured
         */
        val text: K3String

        /**
         * Range in the original string where we captured the text
         */
        val rangeInText: IntRange
    }
    
    data class CapturedText(
        override val text: K3String,
        override val rangeInText: IntRange,
    ) : CapturedMatch

    /**
     * Besides text and range, this records which set variable matched and the matched index.
     */
    data class CapturedSet(
        override val text: K3String,
        override val rangeInText: IntRange,
        val matchedSetId: K3VariableId,
        val matchedIndex: Int,
    ) : CapturedMatch

    /**
     * Returns the nth element in the list of matches
     */
    fun group(id: Int): CapturedMatch? = matches.getOrNull(id)

    /**
     * Equality compares only the matches list, and both capture types are data classes, so equal
     * captures compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is K3SearchResult) return false
        if (matches != other.matches) return false
        return true
    }

    /**
     * Uses the same list as equals, keeping the two consistent.
     */
    override fun hashCode(): Int = matches.hashCode()
}
