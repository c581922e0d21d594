/*
 * Implements Unicode normalization steps over code points and K3StringAtom sequences, with the
 * tables coming from a UnicodeData source. A full normalization runs decomposeTo, then reorder
 * into canonical order, then compose for the composing forms. quickCheck lets a caller skip that
 * work when the text is already in a form. Marker atoms pass through decomposition and reordering
 * without change, and during reordering they stay attached to the code point that follows them.
 * Hangul syllables are split and joined by arithmetic in the private Hangul object rather than
 * through the tables.
 */
package org.zalvifen.lib.text.unicode

import de.cketti.codepoints.CodePoints
import org.zalvifen.lib.text.K3StringAtom
import kotlin.math.max

class Normalizer
constructor(
	private val data: UnicodeData
) {

	// Entry order is significant, because quickCheck(codePoint) maps the two-bit values 0, 1 and 2
	// to YES, NO and MAYBE by ordinal.
	enum class QuickCheckResult {
		YES, NO, MAYBE
	}

	// Returns NO at the first code point that is NO for the form. It also returns NO when a
	// nonzero combining class is lower than the previous one, such as 230 followed by 220.
	// Otherwise it returns MAYBE if any code point was MAYBE, and YES if none was. Markers are
	// ignored and leave lastCCC unchanged.
	fun quickCheck(atoms: Iterable<K3StringAtom>, form: NormalizationForm): QuickCheckResult {
		var lastCCC = 0; var result = QuickCheckResult.YES

		for (atom in atoms) {
			if (atom.type == K3StringAtom.Type.MARKER) continue
			val codePoint = atom.codePoint

			val ccc: Int = data.getCCC(codePoint)

			if (lastCCC > ccc && ccc != UnicodeData.CCC_STARTER) return QuickCheckResult.NO

			when (quickCheck(codePoint, form)) {
				QuickCheckResult.YES -> {  }
				QuickCheckResult.NO -> return QuickCheckResult.NO
				QuickCheckResult.MAYBE -> {
					// Only composing forms can have MAYBE entries, so a MAYBE for NFD or NFKD
					// makes check throw IllegalStateException.
					check(form.composition) { "NF(K)D should never result in MAYBE" }
					result = QuickCheckResult.MAYBE
				}
			}

			// A starter sets lastCCC back to 0, so ordering is only checked within runs of
			// combining marks.
			lastCCC = ccc
		}

		return result
	}

	fun quickCheck(codePoint: Int, form: NormalizationForm): QuickCheckResult {
		val qc = data.getQuickCheckProperty(codePoint)

		// two bits per normalization form, in declaration order
		val index = qc ushr (form.ordinal * 2) and 0b11

		return QuickCheckResult.entries[index]
	}

	// Markers are copied as their packed value, so they keep their position relative to the
	// decomposed code points.
	fun decomposeTo(dest: MutableList<Int>, atoms: Iterable<K3StringAtom>, compatibility: Boolean) {
		for (atom in atoms) {
			if (atom.type == K3StringAtom.Type.MARKER) {
				dest += atom.packedValue
				continue
			}

			decomposeTo(dest, atom.codePoint, compatibility)
		}
	}

	fun decomposeTo(dest: MutableList<Int>, codePoint: Int, compatibility: Boolean) {
		// hangul algo decompose first
		if (Hangul.tryDecomposeTo(dest, codePoint)) return

		val decomposition = data.getDecomposition(codePoint, compatibility)

		if (decomposition.isEmpty()) {
			dest += codePoint
			return
		}

		// Each part of a mapping is decomposed again, so nested mappings expand fully. The
		// recursion ends at code points whose mapping is empty.
		for (codePoint in decomposition) {
			decomposeTo(dest, codePoint, compatibility)
		}
	}

	// Canonical composition over code points that are expected to be decomposed and reordered
	// already. Hangul sequences are joined first, and then each code point is tried against the
	// last starter. The result is always a new array, even when the input has length 0 or 1.
	fun compose(atoms: IntArray): IntArray {
		if (atoms.size < 2) return atoms.clone()

		val accumulator = Hangul.compose(atoms).toMutableList()

		var lastCCC = 0
		var starterIndex = 0

		var index = 1

		while (index < accumulator.size) {
			val codePoint = accumulator[index]
			val ccc = data.getCCC(codePoint)
			// A mark is blocked when a mark between it and the starter has an equal or higher
			// class, and lastCCC holds the highest class seen since the starter. For example, in
			// starter, mark 230, mark 230, the second mark is blocked.
			val isBlocked = index > starterIndex + 1 && ccc <= lastCCC

			val composite = data.getComposition(accumulator[starterIndex], codePoint)

			if (!isBlocked && composite != UnicodeData.NOT_A_COMPOSITE) {
				// The index is not advanced here, so the next element slides into this index and
				// is tried against the new composite.
				accumulator[starterIndex] = composite

				accumulator.removeAt(index)
			} else {
				if (ccc == UnicodeData.CCC_STARTER) {
					// A starter that does not compose becomes the target for the marks that follow
					// it.
					starterIndex = index
					lastCCC = 0
				} else {
					lastCCC = max(lastCCC, ccc)
				}
				++index
			}
		}

		return accumulator.toIntArray()
	}

	// Sorts each run of non-starters between starters by combining class, in place. Markers are
	// skipped and do not end a run. A non-marker value that is not a valid code point throws
	// IllegalStateException.
	fun reorder(atoms: MutableList<Int>) {
		if (atoms.size < 2) return

		var orderStartIndex = 0

		var seekIndex = 0; while (seekIndex < atoms.size) {
			val atom = K3StringAtom(atoms[seekIndex])

			if (atom.type == K3StringAtom.Type.MARKER) {
				++seekIndex
				continue
			}

			val codePoint = atom.codePoint
			check(CodePoints.isValidCodePoint(codePoint)) { "value ($codePoint) is not a valid code point" }
			val ccc = data.getCCC(codePoint)

			if (ccc == UnicodeData.CCC_STARTER) {
				if (orderStartIndex < seekIndex) reorderRange(atoms, orderStartIndex, seekIndex)
				// The next run begins just after this starter, so a starter at index 3 means the
				// run starts at 4.
				orderStartIndex = seekIndex + 1
			}

			++seekIndex
		}

		// Sorts the trailing run after the last starter, which has no starter to close it.
		if (orderStartIndex < seekIndex) reorderRange(atoms, orderStartIndex, seekIndex)
	}

	// Stable bubble sort of [fromIndex, toIndex) by combining class. Each unit is a mark together
	// with the markers just before it, so markers move with the code point that follows them.
	// Passes repeat until one makes no swap.
	private fun reorderRange(atoms: MutableList<Int>, fromIndex: Int, toIndex: Int) {
		require (fromIndex >= 0 && toIndex <= atoms.size && fromIndex < toIndex)

		var modified: Boolean
		do {
			modified = false

			var aGlueeStart = fromIndex; while (aGlueeStart < toIndex-1) {
				var aGluer = aGlueeStart
				while (aGluer < toIndex && K3StringAtom(atoms[aGluer]).type == K3StringAtom.Type.MARKER) ++aGluer

				val bGlueeStart = aGluer + 1
				var bGluer = bGlueeStart
				while (bGluer < toIndex && K3StringAtom(atoms[bGluer]).type == K3StringAtom.Type.MARKER) ++bGluer
				if (bGluer >= toIndex) break

				val aCCC = data.getCCC(atoms[aGluer])
				val bCCC = data.getCCC(atoms[bGluer])

				// reorder cuts runs at starters, so a starter appearing here means the range is
				// wrong.
				check(aCCC != UnicodeData.CCC_STARTER && bCCC != UnicodeData.CCC_STARTER)

				// The strict comparison keeps marks of equal class in their original order.
				if (bCCC < aCCC) {
					swapRanges(atoms, aGlueeStart, aGluer, bGlueeStart, bGluer)
					modified = true
				}

				++aGlueeStart
			}
		} while (modified)
	}

	// Swaps adjacent blocks A and B, where bFrom is aToIncl + 1, by three reversals. For example,
	// [m1, x, m2] with A = [m1] and B = [x, m2] becomes [m1, m2, x] and then [x, m2, m1].
	private fun swapRanges(list: MutableList<Int>, aFrom: Int, aToIncl: Int, bFrom: Int, bToIncl: Int) {
		if (aFrom == aToIncl && bFrom == bToIncl) {
			val t = list[aFrom]
			list[aFrom] = list[bFrom]
			list[bFrom] = t
			return
		}

		reverseRange(list, aFrom, aToIncl)
		reverseRange(list, bFrom, bToIncl)
		reverseRange(list, aFrom, bToIncl)
	}

	private fun reverseRange(list: MutableList<Int>, from: Int, toIncl: Int) {
		var i = from; var j = toIncl; while (i < j) {
			val t = list[i]
			list[i] = list[j]
			list[j] = t
			++i
			--j
		}
	}

	private object Hangul {
		// the starter codepoints
		private const val S_BASE = 0xAC00 // first precomposed syllable '가'
		private const val L_BASE = 0x1100 // start of the 19 leading consonants
		private const val V_BASE = 0x1161 // start of the 21 vowels
		private const val T_BASE = 0x11A7 // one before the 27 trailing consonants; offset 0 means no trailing consonant

		// the sizes
		private const val L_COUNT = 19 // the number of leading consonants
		private const val V_COUNT = 21 // the number of vowels
		private const val T_COUNT = 28 // the number of trailing consonants, plus the empty one
		private const val N_COUNT = V_COUNT * T_COUNT // the size of the LV by T groups, derived. (21 * 28) => 588
		private const val S_COUNT = L_COUNT * V_COUNT * T_COUNT // the total size possible characters, derived. (19 * 21 * 28) => 11,172

		fun tryDecomposeTo(dest: MutableList<Int>, codePoint: Int): Boolean {
			// the index within the range of hangul codepoints
			val SIndex = codePoint - S_BASE

			// For example, 0xAC01 gives SIndex 1, so L = 0x1100, V = 0x1161 and T = 0x11A8. For
			// 0xAC00, T equals T_BASE and is left out.
			return if (0 <= SIndex && SIndex < S_COUNT) {
				val L = L_BASE + SIndex / N_COUNT
				val V = V_BASE + SIndex % N_COUNT / T_COUNT
				val T = T_BASE + SIndex % T_COUNT

				dest += L
				dest += V
				if (T != T_BASE) dest += T

				true
			} else {
				false
			}
		}
		
		/**
		 * Only the last output value is examined. An L followed by a V becomes an LV syllable, and
		 * an LV syllable (SIndex % 28 == 0) followed by a T becomes LVT. For example, 0x1100,
		 * 0x1161, 0x11A8 becomes 0xAC00 and then 0xAC01.
		 */
		fun compose(source: IntArray): IntArray {
			if (source.isEmpty()) return source

			val result = ArrayList<Int>()
			result += source[0]

			val len = source.size
			for (i in 1 until len) {
				val ch = source[i]
				var last = result[result.size - 1]

				val LIndex = last - L_BASE
				if (0 <= LIndex && LIndex < L_COUNT) {
					val VIndex = ch - V_BASE
					if (0 <= VIndex && VIndex < V_COUNT) {
						last = S_BASE + (LIndex * V_COUNT + VIndex) * T_COUNT
						result[result.size - 1] = last
						continue
					}
				}

				val SIndex = last - S_BASE
				if (0 <= SIndex && SIndex < S_COUNT && SIndex % T_COUNT == 0) {
					val TIndex = ch - T_BASE
					// TIndex 0 is T_BASE itself, which is not a trailing consonant, so valid
					// values start at 1.
					if (1 <= TIndex && TIndex < T_COUNT) {
						last += TIndex
						result[result.size - 1] = last
						continue
					}
				}

				last = ch
				result += last
			}

			return result.toIntArray()
		}
	}

	companion object {
		fun default(): Normalizer = Default

		/**
		 * Built over the packaged data, and the same instance is returned by every call to
		 * default().
		 */
		private val Default = Normalizer(PackagedUnicodeData.get())
	}
}
