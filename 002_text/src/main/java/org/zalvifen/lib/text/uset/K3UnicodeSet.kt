/*
 * Immutable code point set stored as sorted, disjoint inclusive ranges that are checked on
 * construction. Membership is a binary search over those ranges, equality and hashing compare the
 * range lists, and each range serializes as one packed long.
 */
package org.zalvifen.lib.text.uset

import kotlin.ranges.IntRange

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
class K3UnicodeSet(
    val ranges: List<@Serializable(with = K3UnicodeSet.IntRangeSerializer::class) IntRange>
) : K3UnicodeSetOrError {

    /**
     * Each range must be non-empty and start after the previous one ends; touching ranges such as
     * 1..2 and 3..4 still pass.
     */
    init {
        for (index in ranges.indices) {
            val range = ranges[index]
            require(range.first <= range.last)

            if (index > 0) {
                val prevRange = ranges[index - 1]
                require(prevRange.last < range.first)
            }
        }
    }

    constructor(vararg ranges: IntRange) : this(ranges.toList())

    operator fun contains(codePoint: Int): Boolean {
        // The comparator returns 1 when the code point lies below the range, steering the search
        // left; a non-negative index means some range contains it.
        return ranges.binarySearch {
            when {
                codePoint < it.first -> 1
                codePoint > it.last -> -1
                else -> 0
            }
        } >= 0
    }

    override fun toString(): String = buildString {
        append("[")
        for (range in ranges) {
            append("\\u{")
            append(range.first.toString(16))
            append("}")
            if (range.first != range.last) {
                append("-\\u{")
                append(range.last.toString(16))
                append("}")
            }
        }
        append("]")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is K3UnicodeSet) return false

        if (ranges != other.ranges) return false

        return true
    }

    override fun hashCode(): Int {
        return ranges.hashCode()
    }

    companion object {
        val Empty: K3UnicodeSet = K3UnicodeSet(emptyList())
    }

    object IntRangeSerializer : KSerializer<IntRange> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("IntRange", PrimitiveKind.LONG)

        // Low 32 bits hold the first value, high 32 bits hold the last value
        override fun serialize(encoder: Encoder, value: IntRange) {
            // Masking stops a negative first from sign-extending into the high half; for 65..90
            // the long is (90 shl 32) or 65.
            val packedValue = value.first.toLong() and 0xFFFFFFFF or (value.last.toLong() shl 32)
            encoder.encodeLong(packedValue)
        }

        override fun deserialize(decoder: Decoder): IntRange {
            val packedValue = decoder.decodeLong()
            // toInt keeps the low 32 bits, and the right shift brings the high 32 bits back down
            // as last.
            val first = packedValue.toInt()
            val last = (packedValue shr 32).toInt()
            return IntRange(first, last)
        }
    }

}
