/*
 * Searches a K3String for the leftmost position where a compiled instruction tree matches,
 * recording capturing groups along the way. search tries each start index in turn and hands the
 * root instruction to run, which applies the instruction's quantifier by calling runOnce
 * repeatedly. runOnce dispatches on the instruction kind and recurses back into run for the
 * members of groups. All three share one mutable capture list indexed by capturing id, which
 * runOnce fills and search clears between start positions. Matching is greedy and takes the first
 * choice: repetitions and chosen alternatives are never revisited.
 */
package org.zalvifen.lib.text.regex

import org.zalvifen.lib.text.K3String
import org.zalvifen.lib.text.K3StringAtom
import org.zalvifen.lib.text.regex.K3SearchResult.CapturedMatch
import org.zalvifen.lib.text.regex.K3SearchResult.CapturedSet
import org.zalvifen.lib.text.regex.K3SearchResult.CapturedText

/**
 * Stack machine to evaluate a regular expression
 */
object K3RegexEngine {

    /**
     * Sentinel for a failed match; every successful result is a non-negative atom count, and zero
     * is a valid width.
     */
    private const val NOT_A_MATCH = -1

    /**
     * Searches within a `K3String`
     */
    fun search(text: K3String, regex: K3SearchRegex): K3SearchResult? {
        // prepare the capturing buffer, indexed by capturing group id
        val matches = MutableList(10) { null as CapturedMatch? }

        (0..<text.length).forEach { idx ->
            // try to match starting at the current position
            val length = run(instr = regex.rootInstr, text = text, seek = idx, matches = matches)
            // The first start index that matches wins, and toList gives the result its own list,
            // separate from this reused buffer.
            if (length != NOT_A_MATCH) {
                // return the current set of submatches
                return K3SearchResult(matches = matches.toList())

            }
            // Clear captures left by the failed attempt so they cannot leak into a result from a
            // later start index.
            matches.fill(null)
            // no match. go to next character
        }

        // No start index matched; for an empty text the loop never runs, so null is returned
        // without the regex being tried.
        return null
    }

    /**
     * Runs an instruction once or multiple times depending on the requirement
     */
    private fun run(
        instr: K3SearchInstr,
        text: K3String,
        seek: Int,
        matches: MutableList<CapturedMatch?>
    ): Int {
        // execute the instruction multiple times if needed
        var numOccurrences = 0
        // Total width of all repetitions so far, used to place each next attempt right after the
        // previous one.
        var numAtomsMatched = 0
        while (true) {
            val atoms = runOnce(instr = instr, text = text, seek = seek + numAtomsMatched, matches = matches)
            if (atoms == NOT_A_MATCH) {
                break
            } else {
                numOccurrences += 1
                numAtomsMatched += atoms
            }
            // Stop once the quantifier's maximum is reached; for example, min 1 and max 3 on atom
            // a over aaaa consumes three atoms and leaves the fourth.
            if (numOccurrences >= instr.quantifier.maxOccurrences) {
                break
            }
        }

        // Too few repetitions fail the whole instruction, and the greedy count is never reduced to
        // let a following instruction match.
        return if (numOccurrences < instr.quantifier.minOccurrences) {
            NOT_A_MATCH
        } else {
            numAtomsMatched
        }
    }

    /**
     * Returns how many atoms were matched, or NOT_A_MATCH
     */
    private fun runOnce(
        instr: K3SearchInstr,
        text: K3String,
        seek: Int,
        matches: MutableList<CapturedMatch?>
    ): Int {
        // Each branch returns the width consumed at seek: 1 for a single-atom test, the element
        // length for a set, 0 for an assertion, or the summed width for a group.
        return when(instr) {
            is K3SearchInstr.MatchAtom -> {
                if (seek < text.length && text[seek] == instr.atom) {
                    1
                } else {
                    NOT_A_MATCH
                }
            }
            is K3SearchInstr.MatchCharacterClass -> {
                if (seek >= text.length) return NOT_A_MATCH
                val char = text[seek]

                // disallow markers in negated character classes
                if (instr.negated && char.type == K3StringAtom.Type.MARKER) return NOT_A_MATCH

                // An atom matches when its packed value falls in any range; negation flips the
                // outcome, and markers were already rejected above.
                for (range in instr.ranges) {
                    if (char.packedValue in range) return if (instr.negated) NOT_A_MATCH else 1
                }
                return if (instr.negated) 1 else NOT_A_MATCH
            }
            is K3SearchInstr.MatchUnicodeSet -> {
                if (seek >= text.length) return NOT_A_MATCH

                // don't match markers against the unicode ICU set
                val char = text[seek]
                // Markers never match a Unicode set; other atoms are tested by their code point.
                if (char.type == K3StringAtom.Type.MARKER) return NOT_A_MATCH

                return if (char.codePoint in instr.uset) 1 else NOT_A_MATCH
            }
            is K3SearchInstr.MatchMappedSet -> {
                if (seek >= text.length) return NOT_A_MATCH
                // Elements are tried in set order, and the first one that fully fits wins even
                // when a later element is longer.
                setLoop@ for ((index, elt) in instr.set.withIndex()) {
                    // Skip elements that would run past the end of the text.
                    if (seek + elt.length > text.length) continue
                    for (i in 0..<elt.length) {
                        if (elt[i] != text[seek + i]) continue@setLoop
                    }
                    // found a match
                    val range = seek..<(seek + elt.length)
                    // A set variable outside a capturing group keeps capturingId -1 and records
                    // nothing.
                    if (instr.capturingId >= 0) {
                        matches[instr.capturingId] = CapturedSet(
                            text = text.slice(range),
                            rangeInText = range,
                            matchedSetId = instr.setId,
                            matchedIndex = index,
                        )
                    }
                    // The width is the whole matched element, so the caller's next instruction
                    // starts after it.
                    return elt.length
                }
                return NOT_A_MATCH
            }
            is K3SearchInstr.Assertion -> {
                when (instr.kind) {
                    // Assertions consume nothing, so they return a zero width.
                    K3SearchInstr.Assertion.Kind.START_OF_INPUT_CONTEXT -> if (seek == 0) 0 else NOT_A_MATCH
                    K3SearchInstr.Assertion.Kind.END_OF_INPUT_CONTEXT -> if (seek == text.length) 0 else NOT_A_MATCH
                }
            }
            is K3SearchInstrGroup.SingleBranch -> {
                var atoms = 0
                for (sub in instr.instructions) {
                    // Each member starts right after the previous member's width, and any failure
                    // fails the whole sequence.
                    val subResult = run(instr = sub, text = text, seek = seek + atoms, matches = matches)
                    if (subResult == NOT_A_MATCH) {
                        return NOT_A_MATCH
                    } else {
                        atoms += subResult
                    }
                }

                if (instr.isCapturing) {
                    // The capture covers exactly the atoms the sequence consumed, from seek up to
                    // seek plus atoms.
                    val range = seek..<(seek + atoms)
                    matches[instr.capturingId] = CapturedText(
                        text = text.slice(range),
                        rangeInText = range,
                    )
                }

                atoms
            }
            is K3SearchInstrGroup.Disjunction -> {
                var atoms = 0
                // Snapshot of the captures, so that a failed branch can be rolled back before the
                // next branch runs.
                val matchesBefore = matches.toList()
                branchLoop@ for (instructions in instr.branches) {
                    for (instruction in instructions) {
                        val subResult = run(instr = instruction, text = text, seek = seek + atoms, matches = matches)
                        if (subResult == NOT_A_MATCH) {
                            // try the next branch, without the captures this one wrote
                            atoms = 0
                            matchesBefore.forEachIndexed { id, match -> matches[id] = match }
                            continue@branchLoop
                        } else {
                            atoms += subResult
                        }
                    }

                    if (instr.isCapturing) {
                        val range = seek..<(seek + atoms)
                        matches[instr.capturingId] = CapturedText(
                            text = text.slice(range),
                            rangeInText = range,
                        )
                    }
                    // if we got here the branch matched
                    return atoms
                }

                // No branch matched, and the captures have already been restored to the snapshot.
                NOT_A_MATCH
            }
        }
    }
}
