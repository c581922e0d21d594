/*
 * Packs a quantifier's minimum and maximum repeat counts into one Int, four bits each, inside an
 * inline value class. The factories check and encode the counts, and the getters decode them. A
 * stored maximum of 0 is read as unbounded.
 */
package org.zalvifen.lib.text.regex

@JvmInline
value class K3SearchInstrQuantifier private constructor(
    private val packedValue: Int
) {
    val minOccurrences: Int
        get() = (packedValue ushr MIN_OCCURRENCES_OFFSET) and MIN_OCCURRENCES_MASK

    val maxOccurrences: Int
        get() {
            // A stored maximum of 0 encodes an unbounded quantifier
            val max = (packedValue ushr MAX_OCCURRENCES_OFFSET) and MAX_OCCURRENCES_MASK
            return if (max == 0) Int.MAX_VALUE else max
        }

    override fun toString(): String {
        return "{${minOccurrences},${maxOccurrences}}"
    }

    companion object {
        private const val MIN_OCCURRENCES_OFFSET = 0
        private const val MIN_OCCURRENCES_MASK = 0b1111

        private const val MAX_OCCURRENCES_OFFSET = 4
        private const val MAX_OCCURRENCES_MASK = 0b1111

        fun bounded(minOccurrences: Int, maxOccurrences: Int): K3SearchInstrQuantifier {
            // A maximum in 1..9 is never 0, which leaves 0 free to mean unbounded. For example,
            // bounded(2, 3) stores 2 or (3 shl 4) = 50, which decodes back to {2,3}.
            require((maxOccurrences >= minOccurrences) && (maxOccurrences in 1..9))
            val encoded =
                ((minOccurrences and MIN_OCCURRENCES_MASK) shl MIN_OCCURRENCES_OFFSET) or
                        ((maxOccurrences and MAX_OCCURRENCES_MASK) shl MAX_OCCURRENCES_OFFSET)
            return K3SearchInstrQuantifier(encoded)
        }

        fun unbounded(minOccurrences: Int): K3SearchInstrQuantifier {
            require(minOccurrences in 0..9)
            // The max field is left at 0, so maxOccurrences reads Int.MAX_VALUE and oneOrMore
            // prints as {1,2147483647}.
            val encoded = (minOccurrences and MIN_OCCURRENCES_MASK) shl MIN_OCCURRENCES_OFFSET
            return K3SearchInstrQuantifier(encoded)
        }

        fun exactlyOne(): K3SearchInstrQuantifier =
            bounded(1, 1)

        fun optional(): K3SearchInstrQuantifier =
            bounded(0, 1)

        /**
         * Built once when the companion is initialised, unlike exactlyOne() and optional(), which
         * encode on each call.
         */
        val zeroOrMore: K3SearchInstrQuantifier =
            unbounded(0)

        val oneOrMore: K3SearchInstrQuantifier =
            unbounded(1)
    }
}
