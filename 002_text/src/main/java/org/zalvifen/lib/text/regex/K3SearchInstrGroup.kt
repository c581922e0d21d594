/*
 * Models a regex group as search instructions: either one instruction sequence or several
 * alternative branches. Each group has a quantifier, a capturing id, and a way to compute the
 * fewest and most atoms it can match. The companion factories pick SingleBranch for one branch and
 * Disjunction for several. They reject an empty branch list.
 */
package org.zalvifen.lib.text.regex

sealed interface K3SearchInstrGroup: K3SearchInstr {

    /**
     * Any value of zero or more marks a capturing group, FULL_MATCH_ID included. NON_CAPTURING_ID
     * marks a group that captures nothing.
     */
    val capturingId : Int

    val isCapturing : Boolean
        get() = capturingId >= 0

    fun isNonCapturing() : Boolean {
        return !isCapturing
    }

    data class SingleBranch(
        override val capturingId : Int,
        val instructions : List<K3SearchInstr>,
        override val quantifier : K3SearchInstrQuantifier = K3SearchInstrQuantifier.exactlyOne(),
    ): K3SearchInstrGroup {
        /**
         * Returns a copy with the same id and instructions but the new quantifier, so the original
         * group is left unchanged.
         */
        override fun withQuantifier(newQuantifier: K3SearchInstrQuantifier): K3SearchInstr =
            copy(quantifier = newQuantifier)
        /**
         * Sums the inner counts and scales them by the quantifier; e.g. two one-atom instructions
         * under {2,3} give a minimum of 4 and a maximum of 6. Counts saturate at Int.MAX_VALUE.
         */
        override fun minAtomCount() : Int =
            scaledAtomCount(instructions.sumOf { innerInstr -> innerInstr.minAtomCount().toLong() }, quantifier.minOccurrences)
        override fun maxAtomCount() : Int =
            scaledAtomCount(instructions.sumOf { innerInstr -> innerInstr.maxAtomCount().toLong() }, quantifier.maxOccurrences)
    }

    data class Disjunction(
        override val capturingId : Int,
        val branches : List<List<K3SearchInstr>>,
        val isDeterministic : Boolean = false,
        override val quantifier: K3SearchInstrQuantifier = K3SearchInstrQuantifier.exactlyOne(),
    ): K3SearchInstrGroup {
        override fun withQuantifier(newQuantifier: K3SearchInstrQuantifier): K3SearchInstr =
            copy(quantifier = newQuantifier)
        /**
         * The minimum uses the branch with the fewest atoms and the maximum uses the branch with
         * the most, before the quantifier scaling. For example, branches summing to 1 and 3 atoms
         * give base counts of 1 and 3. This needs at least one branch, since minOf and maxOf throw
         * on an empty list.
         */
        override fun minAtomCount(): Int =
            scaledAtomCount(branches.minOf { branch ->
                branch.sumOf { innerInstr -> innerInstr.minAtomCount().toLong() }
            }, quantifier.minOccurrences)
        override fun maxAtomCount(): Int =
            scaledAtomCount(branches.maxOf { branch ->
                branch.sumOf { innerInstr -> innerInstr.maxAtomCount().toLong() }
            }, quantifier.maxOccurrences)
    }

    companion object {
        const val FULL_MATCH_ID = 0
        const val NON_CAPTURING_ID = -1

        fun capturing(
            id : Int,
            branches : List<List<K3SearchInstr>>,
            isDeterministic : Boolean = false,
            quantifier: K3SearchInstrQuantifier = K3SearchInstrQuantifier.exactlyOne(),
        ): K3SearchInstrGroup {
            // Only the non-capturing marker is rejected here, so FULL_MATCH_ID and positive ids
            // both yield capturing groups.
            require(id != NON_CAPTURING_ID)
            require(branches.isNotEmpty())
            // With exactly one branch, isDeterministic is dropped because SingleBranch has no such
            // field.
            return when (branches.size) {
                1 -> SingleBranch(
                    id,
                    branches.first(),
                    quantifier,
                )
                else -> Disjunction(
                    id,
                    branches,
                    isDeterministic,
                    quantifier,
                )
            }
        }

        fun nonCapturing(
            branches : List<List<K3SearchInstr>>,
            isDeterministic : Boolean = false,
            quantifier: K3SearchInstrQuantifier = K3SearchInstrQuantifier.exactlyOne(),
        ): K3SearchInstrGroup {
            // The branch rules match capturing(), but every group built here gets
            // NON_CAPTURING_ID, so isCapturing is false.
            require(branches.isNotEmpty())
            return when (branches.size) {
                1 -> SingleBranch(
                    NON_CAPTURING_ID,
                    branches.first(),
                    quantifier,
                )
                else -> Disjunction(
                    NON_CAPTURING_ID,
                    branches,
                    isDeterministic,
                    quantifier,
                )
            }
        }
    }
}
