/*
 * Answers UnicodeData queries from serializable lookup maps; each getter reads a map keyed by code
 * point and returns a default when no entry exists, except property-set lookup, which throws.
 */
package org.zalvifen.lib.text.unicode

import java.util.NoSuchElementException

import kotlinx.serialization.Serializable

import org.zalvifen.lib.text.uset.K3UnicodeSet

@Serializable
internal data class UnicodeDataImpl(
    val ccc: Map<Int, Int>,
    val quickCheck: Map<Int, Int>,
    val canonicalComposition: Map<Int, Map<Int, Int>>,
    val canonicalDecomposition: Map<Int, List<Int>>,
    val compatibilityDecomposition: Map<Int, List<Int>>,
    val props: Map<String, K3UnicodeSet>
) : UnicodeData {
    override fun getCCC(codePoint: Int): Int = ccc[codePoint] ?: UnicodeData.CCC_STARTER
    override fun getQuickCheckProperty(codePoint: Int): Int = quickCheck[codePoint] ?: 0
    override fun getComposition(starter: Int, second: Int): Int =
        canonicalComposition[starter]?.get(second) ?: UnicodeData.NOT_A_COMPOSITE

    /**
     * A canonical entry wins even when compatibility is requested; the compatibility map is read
     * only as a fallback, and a code point missing from both gives an empty list.
     */
    override fun getDecomposition(composed: Int, compatibility: Boolean): List<Int> =
        canonicalDecomposition[composed]
            ?: if (compatibility) compatibilityDecomposition[composed] ?: emptyList()
            else emptyList()

    override fun getPropUnicodeSet(name: String): K3UnicodeSet = props[name] ?: throw NoSuchElementException(name)
}
