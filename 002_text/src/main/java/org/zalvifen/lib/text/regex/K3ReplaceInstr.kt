/*
 * Holds the instructions a replacement template is parsed into: literal atom runs, a capture
 * group's text, or an entry of a fixed list picked by a captured set's matched index, which
 * K3ReplaceRegex runs in order.
 */
package org.zalvifen.lib.text.regex

import org.zalvifen.lib.text.K3String
import org.zalvifen.lib.text.variable.K3VariableId

sealed interface K3ReplaceInstr {
    data class EmitAtoms(val atoms: IntArray) : K3ReplaceInstr {
        // Arrays are compared by content, not by reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EmitAtoms) return false
            if (!atoms.contentEquals(other.atoms)) return false
            return true
        }

        override fun hashCode(): Int {
            return atoms.contentHashCode()
        }
    }
    data class EmitCapturedText(val capturingId : Int) : K3ReplaceInstr
    /**
     * The captured group's matchedIndex indexes set directly, so both must list entries in the
     * same order.
     */
    data class EmitCapturedSet(
        val capturingId: Int,
        val setId : K3VariableId,
        val set : List<K3String>
    ) : K3ReplaceInstr
}
