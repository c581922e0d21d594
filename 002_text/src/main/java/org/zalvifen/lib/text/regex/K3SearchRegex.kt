package org.zalvifen.lib.text.regex

class K3SearchRegex(
    val rootInstr: K3SearchInstr,
    val minAtomCount: Int,
    val maxAtomCount: Int,
) : K3SearchRegexOrError {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is K3SearchRegex) return false

        // The Int fields are compared before the possibly deep instruction tree.
        if (minAtomCount != other.minAtomCount) return false
        if (maxAtomCount != other.maxAtomCount) return false
        if (rootInstr != other.rootInstr) return false

        return true
    }

    /**
     * Uses the same three fields that equals compares, so equal regexes hash alike.
     */
    override fun hashCode(): Int {
        var result = minAtomCount
        result = 31 * result + maxAtomCount
        result = 31 * result + rootInstr.hashCode()
        return result
    }
}
