package org.zalvifen.lib.text.regex

import com.copperleaf.kudzu.parser.ParserException
import org.zalvifen.lib.text.K3MutableMarkerPool
import org.zalvifen.lib.text.K3String
import org.zalvifen.lib.text.K3StringBuilder
import org.zalvifen.lib.text.WillRequireMigrationToRichErrors
import org.zalvifen.lib.text.variable.K3VariableResolver

/**
 * **K3 Replace Regex Grammar and Escaping**
 *
 * Every character after a `\` in an replace regex expression indicates a replace instruction
 * The following escape sequences are recognized in replace definitions:
 *
 * **K3 Regex Syntax**
 *
 * ````
 * replaceRegex := : ℕ∞ definitionTerm*
 * definitionTerm := captureRef | notEscapedAtomSeq | setAtom | unicodeCp
 * setAtom:= \\[a-zA-Z][a-zA-Z0-9_]*
 * unicodeCp := \\\\(u/U)0x(a-fA-F0-9)
 *
 * captureRef := ℕ | ℕ setAtom
 * notEscapedAtomSeq := (.|\\\\)⁺
 *
 * ````
 * Using integers:
 *
 * ````
 * captureRef := ℕ
 * ℕ := ([1234567890])⁺
 * ````
 */

class K3ReplaceRegex(val instrs: List<K3ReplaceInstr>) : K3SReplaceRegexOrError {
    fun getReplacementText(searchResult: K3SearchResult): K3String {
        val b = K3StringBuilder()

        for (instr in instrs) {
            when (instr) {
                is K3ReplaceInstr.EmitAtoms -> b.append(instr.atoms)
                is K3ReplaceInstr.EmitCapturedSet -> {
                    // A group that is missing or is not a captured set emits nothing. Otherwise
                    // matchedIndex picks the entry from this instruction's set.
                    val group = searchResult.group(instr.capturingId)
                    if (group is K3SearchResult.CapturedSet) {
                        b.append(instr.set[group.matchedIndex])
                    }
                }

                is K3ReplaceInstr.EmitCapturedText -> {
                    val group = searchResult.group(instr.capturingId)
                    // An absent group contributes nothing instead of failing.
                    if (group != null) {
                        b.append(group.text)
                    }
                }
            }
        }
        return b.toK3String()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is K3ReplaceRegex) return false
        // Equality rests on each instruction's own equality, which is why EmitAtoms compares its
        // arrays by content.
        if (this.instrs != other.instrs) return false
        return true
    }

    override fun hashCode(): Int {
        return instrs.hashCode()
    }
}

@WillRequireMigrationToRichErrors
context(variableResolver: K3VariableResolver, markerPool: K3MutableMarkerPool)
fun String.toK3ReplaceRegex(): K3SReplaceRegexOrError {
    try {
        val (res, pos) = K3ReplaceRegexSpec.replaceRegex.parse(
            K3RegexParserContext(
                this,
                markerPool = markerPool,
                variableResolver = variableResolver
            )
        )

        // Leftover input means only a prefix parsed, so the whole expression is rejected rather
        // than silently truncated.
        if (!pos.isEmpty()) {
            return SyntaxError(this)
        }

        return res.value
    } catch (e: K3RegexParserError) {
        return e.error
    } catch (e: ParserException) {
        return SyntaxError(this)
    }
}
