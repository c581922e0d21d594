/*
 * Gathers packed atom Ints in a mutable list, then hands a copy to K3String.fromUnchecked or
 * renders the code points as text. Text is split into code points, and CodePoints.isValidCodePoint
 * checks each one, while appending a K3String or a raw IntArray copies packed values with no
 * check. reorder passes the live list to the default Normalizer's reorder, so atoms are rearranged
 * in place.
 */
package org.zalvifen.lib.text

import de.cketti.codepoints.CodePoints
import org.zalvifen.lib.text.unicode.NormalizationForm
import org.zalvifen.lib.text.unicode.Normalizer
import org.zalvifen.lib.text.unicode.Normalizer.QuickCheckResult

class K3StringBuilder {
  private val atoms = mutableListOf<Int>()

  fun appendCodePoint(codePoint: Int) = insertCodePoint(atoms.size, codePoint)

  fun appendMarker(marker: K3Marker) = appendMarkerById(marker.id)

  fun appendMarkerById(markerId: Int) = insertMarkerById(atoms.size, markerId)

  fun append(value: CharSequence) {
    var index = 0
    while (index < value.length) {
      val codePointStartIndex = index
      val firstChar = value[index]
      index += 1
      if (
        !firstChar.isHighSurrogate() ||
        index >= value.length ||
        !value[index].isLowSurrogate()
      ) {
        appendCodePoint(firstChar.code)
      } else {
        @Suppress("NAME_SHADOWING")
        val firstChar = value[codePointStartIndex]
        val secondChar = value[index]
        index += 1
        appendCodePoint(Character.toCodePoint(firstChar, secondChar))
      }
    }
  }

  fun append(value: K3String) {
    for (atom in value) atoms.add(atom.packedValue)
  }

  fun append(atomsToAdd: IntArray) {
    for (atom in atomsToAdd) atoms.add(atom)
  }

  fun insertCodePoint(index: Int, codePoint: Int) {
    require(CodePoints.isValidCodePoint(codePoint)) {
      "Given code point U+${codePoint.toString(16)} is not valid."
    }
    atoms.add(index, K3StringAtom.codePoint(codePoint).packedValue)
  }

  fun insertMarker(index: Int, marker: K3Marker) = insertMarkerById(index, marker.id)

  fun insertMarkerById(index: Int, markerId: Int) {
    atoms.add(index, K3StringAtom.markerId(markerId).packedValue)
  }

  fun insert(index: Int, value: K3String) {
    // Inserting in reverse at a fixed index keeps the original order.
    for (atom in value.reversed()) atoms.add(index, atom.packedValue)
  }

  fun prependCodePoint(codePoint: Int) = insertCodePoint(0, codePoint)

  fun prependMarker(marker: K3Marker) = insertMarkerById(0, marker.id)

  fun prependMarkerById(markerId: Int) = insertMarkerById(0, markerId)

  fun replace(range: IntRange, value: K3String) {
    // The range is inclusive and clamped to the list. With 5 atoms, 3..9 becomes start 3 and end
    // 5, which removes two atoms before value is inserted at 3.
    val start = range.first.coerceIn(0, atoms.size)
    val end = (range.last + 1).coerceIn(0, atoms.size)
    atoms.subList(start, end).clear()
    insert(start, value)
  }

  fun reorder() {
    Normalizer.default().reorder(atoms)
  }

  /**
   * Throws IllegalStateException if the NFD quick check after reordering gives anything but YES.
   */
  internal fun reorderAsserting() {
    reorder()
    check(
      Normalizer.default().quickCheck(
        atoms.map(::K3StringAtom),
        NormalizationForm.NFD
      ) == QuickCheckResult.YES
    )
  }

  fun clear(): Unit = atoms.clear()

  fun isEmpty(): Boolean = atoms.isEmpty()

  fun isNotEmpty(): Boolean = !isEmpty()

  /**
   * toIntArray makes a new array, so later edits to the builder do not reach the returned
   * K3String.
   */
  fun toK3String(): K3String = K3String.fromUnchecked(atoms.toIntArray())

  /**
   * Marker atoms are dropped, and only code point atoms reach the text.
   */
  fun toText(): String = buildString {
    for (atom in atoms) {
      val atom = K3StringAtom(atom)
      if (atom.type == K3StringAtom.Type.CODEPOINT) appendCodePoint(atom.codePoint)
    }
  }
}
