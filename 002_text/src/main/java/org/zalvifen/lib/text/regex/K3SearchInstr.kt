/*
 * Models search instructions as a sealed family: a single atom, a character class built from code
 * ranges, a Unicode set, a mapped set of strings, or a zero-width input-context assertion. Every
 * variant exposes a quantifier. withQuantifier returns a new instruction rather than changing the
 * current one. minAtomCount and maxAtomCount give the fewest and most atoms an instruction can
 * consume. A companion table maps escape letters to prebuilt character classes that share the
 * range lists defined beside it.
 */
package org.zalvifen.lib.text.regex

import org.zalvifen.lib.text.K3String
import org.zalvifen.lib.text.K3StringAtom
import org.zalvifen.lib.text.uset.K3UnicodeSet
import org.zalvifen.lib.text.variable.K3VariableId

/**
 * Scales an atom count by a number of occurrences, saturating at Int.MAX_VALUE (an unbounded
 * count) instead of overflowing; e.g. 2 atoms under an unbounded quantifier give Int.MAX_VALUE.
 */
internal fun scaledAtomCount(atomCount: Long, occurrences: Int): Int =
    (atomCount.coerceAtMost(Int.MAX_VALUE.toLong()) * occurrences).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

/**
 * Instructions are immutable values, so changing a quantifier means building a new instruction
 * through withQuantifier.
 */
public sealed interface K3SearchInstr {
    public val quantifier: K3SearchInstrQuantifier

    public fun withQuantifier(newQuantifier: K3SearchInstrQuantifier): K3SearchInstr

    // By default each occurrence consumes exactly one atom, so the atom bounds equal the
    // quantifier's occurrence bounds.
    public fun minAtomCount(): Int = quantifier.minOccurrences
    public fun maxAtomCount(): Int = quantifier.maxOccurrences

    public data class MatchAtom(
        val atom: K3StringAtom,
        override val quantifier: K3SearchInstrQuantifier = K3SearchInstrQuantifier.exactlyOne(),
    ) : K3SearchInstr {
        /**
         * The data-class copy keeps the atom and swaps only the quantifier, leaving the receiver
         * unchanged.
         */
        override fun withQuantifier(newQuantifier: K3SearchInstrQuantifier): K3SearchInstr {
            return copy(quantifier = newQuantifier)
        }

        override fun minAtomCount(): Int = quantifier.minOccurrences
        override fun maxAtomCount(): Int = quantifier.maxOccurrences

    }

    // The ranges are inclusive character-code ranges, and negated inverts membership. fixedId is
    // set only on the predefined classes in FixedCharacterClasses.
    public data class MatchCharacterClass(
        val ranges: List<IntRange>,
        val negated: Boolean,
        val fixedId: Char? = null,
        override val quantifier: K3SearchInstrQuantifier = K3SearchInstrQuantifier.exactlyOne()
    ) : K3SearchInstr {
        override fun withQuantifier(newQuantifier: K3SearchInstrQuantifier): K3SearchInstr {
            return copy(quantifier = newQuantifier)
        }

        override fun minAtomCount(): Int = quantifier.minOccurrences
        override fun maxAtomCount(): Int = quantifier.maxOccurrences
    }

    // usetId names the variable the set came from. Each occurrence matches one atom, just as for a
    // character class.
    public data class MatchUnicodeSet(
        val usetId: K3VariableId,
        val uset: K3UnicodeSet,
        override val quantifier: K3SearchInstrQuantifier = K3SearchInstrQuantifier.exactlyOne()
    ) : K3SearchInstr {
        override fun withQuantifier(newQuantifier: K3SearchInstrQuantifier): K3SearchInstr {
            return copy(quantifier = newQuantifier)
        }

        override fun minAtomCount(): Int = quantifier.minOccurrences
        override fun maxAtomCount(): Int = quantifier.maxOccurrences
    }
    // Unlike the other variants, a mapped-set occurrence can span several atoms, one per atom of
    // the chosen string. capturingId defaults to non-capturing.
    public data class MatchMappedSet(
        val setId: K3VariableId,
        val set: List<K3String>,
        val capturingId: Int = K3SearchInstrGroup.NON_CAPTURING_ID,
        override val quantifier: K3SearchInstrQuantifier = K3SearchInstrQuantifier.exactlyOne()
    ) : K3SearchInstr {
        override fun withQuantifier(newQuantifier: K3SearchInstrQuantifier): K3SearchInstr {
            return copy(quantifier = newQuantifier)
        }

        /**
         * The minimum takes the shortest string times minOccurrences, and the maximum takes the
         * longest times maxOccurrences. For example, with {"a", "bcd"} and 2..3 occurrences this
         * gives 2 and 9. set must be non-empty, because minOf and maxOf throw on an empty list.
         */
        override fun minAtomCount(): Int = set.minOf { it.length } * quantifier.minOccurrences
        /**
         * scaledAtomCount saturates the product, so an unbounded quantifier gives Int.MAX_VALUE.
         */
        override fun maxAtomCount(): Int = scaledAtomCount(set.maxOf { it.length }.toLong(), quantifier.maxOccurrences)
    }

    public data class Assertion(
        val kind: Kind,
    ) : K3SearchInstr {
        /**
         * Assertions always report exactly one occurrence, and no other quantifier can be
         * attached.
         */
        override val quantifier: K3SearchInstrQuantifier
            get() = K3SearchInstrQuantifier.exactlyOne()

        /**
         * Any attempt to quantify an assertion throws an IllegalStateException through error.
         */
        override fun withQuantifier(newQuantifier: K3SearchInstrQuantifier): K3SearchInstr {
            error("assertions cannot be quantified")
        }

        /**
         * Assertions are zero-width: they test a position and consume no atoms.
         */
        override fun minAtomCount(): Int = 0
        override fun maxAtomCount(): Int = 0

        public enum class Kind {
            START_OF_INPUT_CONTEXT,
            END_OF_INPUT_CONTEXT,
        }

        public companion object {
            public fun startOfInput(): Assertion = Assertion(Kind.START_OF_INPUT_CONTEXT)
            public fun endOfInput(): Assertion = Assertion(Kind.END_OF_INPUT_CONTEXT)
        }
    }

    public companion object {
        /**
         * The asRange helpers build inclusive IntRanges from integer codes or characters, and a
         * single value becomes a one-element range.
         */
        private fun asRange(a: Int): IntRange = a..a
        private fun asRange(a: Int, b: Int): IntRange = a..b
        private fun asRange(a: Char): IntRange = a.code..a.code
        private fun asRange(a: Char, b: Char): IntRange = a.code..b.code

        /**
         * This list is shared by \s and its negation \S, so any edit changes both classes.
         */
        private val WHITESPACE = listOf(
            asRange(0x09, 0x0D), // \t \n \v \f \r
            asRange(0x20),        // space
            asRange(0xA0),
            asRange(0x1680),
            asRange(0x2000, 0x200A),
            asRange(0x2028, 0x2029),
            asRange(0x202F),
            asRange(0x205F),
            asRange(0x3000),
            asRange(0xFEFF),
        )

        private val DIGIT = listOf(
            asRange('0', '9')
        )

        /**
         * Word characters are limited to ASCII letters, ASCII digits and underscore. The list is
         * shared by \w and \W.
         */
        private val WORD = listOf(
            asRange('A', 'Z'),
            asRange('a', 'z'),
            asRange('0', '9'),
            asRange('_'),
        )

        // Predefined character classes keyed by their escape letter
        internal val FixedCharacterClasses: Map<String, MatchCharacterClass> = mapOf(
            "." to MatchCharacterClass(
                // dot: everything except line terminators
                ranges = listOf(
                    asRange(0x0A),
                    asRange(0x0D),
                    asRange(0x2028, 0x2029)
                ),
                negated = true,
                fixedId = '.'
            ),

            "s" to MatchCharacterClass(WHITESPACE, negated = false, fixedId = 's'),
            "S" to MatchCharacterClass(WHITESPACE, negated = true, fixedId = 'S'),

            "d" to MatchCharacterClass(DIGIT, negated = false, fixedId = 'd'),
            "D" to MatchCharacterClass(DIGIT, negated = true, fixedId = 'D'),

            "w" to MatchCharacterClass(WORD, negated = false, fixedId = 'w'),
            "W" to MatchCharacterClass(WORD, negated = true, fixedId = 'W'),

            "t" to MatchCharacterClass(listOf(asRange(0x09)), negated = false, fixedId = 't'), // tab
            "n" to MatchCharacterClass(listOf(asRange(0x0A)), negated = false, fixedId = 'n'), // newline
            "v" to MatchCharacterClass(listOf(asRange(0x0B)), negated = false, fixedId = 'v'), // vertical tab
            "f" to MatchCharacterClass(listOf(asRange(0x0C)), negated = false, fixedId = 'f'), // form feed
            "r" to MatchCharacterClass(listOf(asRange(0x0D)), negated = false, fixedId = 'r'), // carriage return
        )
    }
}
