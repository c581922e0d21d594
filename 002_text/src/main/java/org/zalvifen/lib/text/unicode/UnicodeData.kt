/*
 * Lookup interface for the Unicode properties the normalizer needs: combining class, packed
 * quick-check bits, pairwise composition, decomposition and named property sets. decode builds an
 * instance from protobuf-encoded bytes.
 */
package org.zalvifen.lib.text.unicode

import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import org.zalvifen.lib.text.uset.K3UnicodeSet

interface UnicodeData {
	fun getCCC(codePoint: Int): Int

	fun getQuickCheckProperty(codePoint: Int): Int

	fun getComposition(starter: Int, second: Int): Int

	/**
	 * Normalizer treats an empty list as no mapping and keeps the code point unchanged.
	 */
	fun getDecomposition(composed: Int, compatibility: Boolean): List<Int>

	fun getPropUnicodeSet(name: String): K3UnicodeSet

	companion object {
		const val MIN_CODEPOINT = 0x00000
		const val MAX_CODEPOINT = 0x10FFFF
		const val NUM_CODEPOINTS = MAX_CODEPOINT + 1

		val CODEPOINT_DOMAIN = MIN_CODEPOINT..MAX_CODEPOINT

		/**
		 * Combining class 0 marks a starter, which Normalizer uses to split mark runs and to reset
		 * blocking.
		 */
		const val CCC_STARTER = 0

		/**
		 * getComposition returns this when the pair has no composite; Normalizer tests for it.
		 */
		const val NOT_A_COMPOSITE = -1

		fun decode(bytes: ByteArray): UnicodeData {
			return ProtoBuf.decodeFromByteArray<UnicodeDataImpl>(bytes)
		}
	}
}
