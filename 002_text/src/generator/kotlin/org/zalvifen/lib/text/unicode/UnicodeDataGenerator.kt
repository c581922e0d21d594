/*
 * Builds the normalization and general-category tables from ICU4J, packs them into a
 * UnicodeDataImpl and writes that object's protobuf encoding to the path given as the first
 * argument. A single pass over UnicodeData.CODEPOINT_DOMAIN fills every table: nonzero combining
 * classes, packed quick-check bits, raw canonical or compatibility decompositions, primary
 * composition pairs keyed by first then second code point, and runs of code points per category.
 */
package org.zalvifen.lib.text.unicode

import com.ibm.icu.lang.UCharacter
import com.ibm.icu.lang.UProperty
import com.ibm.icu.text.Normalizer2
import java.io.File
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import org.zalvifen.lib.text.uset.K3UnicodeSet

/**
 * Writes the packaged Unicode data that [UnicodeDataPbFile] reads, taken from ICU4J, to the file
 * named by the first argument. Run it with `mvn -B -Punicode-data -pl 002_text -am process-classes`.
 */
fun main(args: Array<String>) {
    val nfc = Normalizer2.getNFCInstance()
    val nfkc = Normalizer2.getNFKCInstance()
    // ICU reports quick checks as 0 NO, 1 YES, 2 MAYBE; the packaged data uses 0 YES, 1 NO, 2 MAYBE.
    val quickCheckProperties = mapOf(
        NormalizationForm.NFD to UProperty.NFD_QUICK_CHECK,
        NormalizationForm.NFKD to UProperty.NFKD_QUICK_CHECK,
        NormalizationForm.NFC to UProperty.NFC_QUICK_CHECK,
        NormalizationForm.NFKC to UProperty.NFKC_QUICK_CHECK,
    )
    val hangulSyllables = 0xAC00..0xD7A3

    val ccc = mutableMapOf<Int, Int>()
    val quickCheck = mutableMapOf<Int, Int>()
    val canonicalComposition = mutableMapOf<Int, MutableMap<Int, Int>>()
    val canonicalDecomposition = mutableMapOf<Int, List<Int>>()
    val compatibilityDecomposition = mutableMapOf<Int, List<Int>>()
    val categories = mutableMapOf<String, MutableList<IntRange>>()

    for (codePoint in UnicodeData.CODEPOINT_DOMAIN) {
        UCharacter.getCombiningClass(codePoint).takeIf { it != 0 }?.let { ccc[codePoint] = it }

        // Each form gets two bits at offset ordinal times two. A code point that is YES in every
        // form sums to 0 and is not stored, so a missing entry means YES everywhere.
        val bits = quickCheckProperties.entries.sumOf { (form, property) ->
            val packed = when (UCharacter.getIntPropertyValue(codePoint, property)) {
                // ICU's 0 (NO) becomes 1, its 2 (MAYBE) stays 2, and YES or any other value falls
                // to 0.
                0 -> 1
                2 -> 2
                else -> 0
            }
            packed shl (form.ordinal * 2)
        }
        if (bits != 0) quickCheck[codePoint] = bits

        // Hangul syllables are decomposed and composed by the normalizer's own algorithm.
        if (codePoint !in hangulSyllables) {
            // The raw decomposition is the one-step mapping, not expanded recursively; null means
            // the code point has no canonical mapping.
            val canonical = nfc.getRawDecomposition(codePoint)?.codePoints()?.toArray()?.toList()
            if (canonical != null) {
                canonicalDecomposition[codePoint] = canonical
                // Only primary composites compose: composition exclusions give no pair back.
                if (canonical.size == 2 && nfc.composePair(canonical[0], canonical[1]) == codePoint) {
                    canonicalComposition.getOrPut(canonical[0]) { mutableMapOf() }[canonical[1]] = codePoint
                }
            } else {
                // This branch runs only when there is no canonical mapping, so any mapping the
                // NFKC instance gives here is a compatibility one.
                nfkc.getRawDecomposition(codePoint)?.let {
                    compatibilityDecomposition[codePoint] = it.codePoints().toArray().toList()
                }
            }
        }

        val category = UCharacter.getPropertyValueName(
            UProperty.GENERAL_CATEGORY,
            UCharacter.getType(codePoint),
            UProperty.NameChoice.SHORT,
        )
        val ranges = categories.getOrPut(category) { mutableListOf() }
        val last = ranges.lastOrNull()
        // Code points arrive in increasing order, so one that follows its category's last range
        // extends that range. For example, 'A' then 'B' in Lu make 0x41..0x42 rather than two
        // ranges.
        if (last != null && last.last + 1 == codePoint) ranges[ranges.size - 1] = last.first..codePoint
        else ranges += codePoint..codePoint
    }

    val data = UnicodeDataImpl(
        ccc = ccc,
        quickCheck = quickCheck,
        canonicalComposition = canonicalComposition,
        canonicalDecomposition = canonicalDecomposition,
        compatibilityDecomposition = compatibilityDecomposition,
        props = categories.mapValues { (_, ranges) -> K3UnicodeSet(ranges) },
    )
    // The file at the first argument is replaced by the encoded bytes.
    File(args[0]).writeBytes(ProtoBuf.encodeToByteArray(data))
}
