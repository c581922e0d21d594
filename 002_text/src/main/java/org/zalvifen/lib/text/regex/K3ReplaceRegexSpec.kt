/*
 * Builds Kudzu parser combinators that turn a replacement pattern into a K3ReplaceRegex, an
 * ordered list of K3ReplaceInstr. Each atom parser maps its matched text to one instruction:
 * EmitAtoms for literal characters, escapes, codepoints, markers and string variables,
 * EmitCapturedText for $N, and EmitCapturedSet for $[N:id]. The atom parser picks one of the seven
 * alternatives, atoms repeats it, and replaceRegex wraps the collected values. Marker and set
 * lookups call inferRegexParserCtx, so those parsers need a regex parser context available while
 * parsing.
 */
package org.zalvifen.lib.text.regex

import com.copperleaf.kudzu.node.choice.Choice7Node
import com.copperleaf.kudzu.node.many.ManyNode
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.parser.chars.CharInParser
import com.copperleaf.kudzu.parser.choice.Choice3Parser
import com.copperleaf.kudzu.parser.choice.Choice7Parser
import com.copperleaf.kudzu.parser.choice.ChoiceStrategy
import com.copperleaf.kudzu.parser.many.ManyParser
import com.copperleaf.kudzu.parser.mapped.MappedParser
import com.copperleaf.kudzu.parser.sequence.Sequence2Parser
import com.copperleaf.kudzu.parser.sequence.Sequence4Parser
import com.copperleaf.kudzu.parser.sequence.Sequence5Parser
import com.copperleaf.kudzu.parser.text.LiteralTokenParser
import org.zalvifen.lib.parser.inferCommonValue
import org.zalvifen.lib.parser.map
import org.zalvifen.lib.text.K3String
import org.zalvifen.lib.text.K3StringAtom
import org.zalvifen.lib.text.regex.K3ReplaceInstr.EmitAtoms
import org.zalvifen.lib.text.regex.K3ReplaceInstr.EmitCapturedSet
import org.zalvifen.lib.text.regex.K3ReplaceInstr.EmitCapturedText

object K3ReplaceRegexSpec {

    // Atoms of a replace regex:
    // - Mapped capture sets $[N:id]     (N in {0..9},  id set var)
    // - Matched capturing groups $N     (N in {0..9})
    // - Escaped codepoints
    // - Named markers \m{name}
    // - Reference to string variables
    // - Escaped control chars and plain replacement chars


    val replacementChar = map(
        Choice3Parser(
            K3RegexSpec.contentChar,
            K3RegexSpec.ws,
            map(CharInParser('-', ':', '(', ')', '.', '*', '+', '?', '[', ']', '^', '{', '}', '|')) { it.char.code },
            ChoiceStrategy.Predictive
        )
    ) { node ->
         EmitAtoms(intArrayOf(node.inferCommonValue<Int>()))
    }

    // Control char escapes: \\ \$ $$
    val escapedChar = map(
        Choice3Parser(
            LiteralTokenParser("\\\\"),
            LiteralTokenParser("\\$"),
            LiteralTokenParser("\$\$"),
            ChoiceStrategy.Predictive
        )
    ) { node ->
        EmitAtoms(intArrayOf(node.text.last().code))
    }

    /**
     * Only the fourth node of the shared escaped-codepoint sequence is used, since its value
     * already holds the decoded codepoints; the other three nodes are syntax.
     */
    val escapedCodepoints = map(K3RegexSpec.escapedCodepoints) { (_, _, _, codepointsNode) ->
        val codepoints: List<Int> = codepointsNode.value
        EmitAtoms(codepoints.toIntArray())
    }

    // Named marker: \m{nmtoken}
    val namedMarker = map(
        Sequence4Parser(
            LiteralTokenParser("\\m"),
            LiteralTokenParser("{"),
            K3RegexSpec.nmtoken,
            LiteralTokenParser("}")
        )
    ) { node ->
        val markerName = node.node3.text
        // The marker is looked up by name in the context's marker pool, so repeated uses of one
        // name share a single marker id.
        val ctx = inferRegexParserCtx()
        val marker = ctx.markerPool.getOrAllocateByName(markerName)

        // The marker becomes a single packed atom value, so it sits in the emitted text like any
        // other codepoint.
        EmitAtoms(
            intArrayOf(
                K3StringAtom.markerId(
                    marker.id
                ).packedValue
            )
        )
    }

    // Refers to an existing string value with the context
    // and embeds it into the pattern string value
    val stringVariable = map(
        K3RegexSpec.stringVariable
    ) { node ->
        val string: K3String = node.value
        // The variable's atoms are taken when the pattern is parsed, and the copy is embedded as
        // literal atoms.
        EmitAtoms(string.copyOfAtoms())
    }


    // $N refers to the text captured by group N
    val groupReference = map(
        Sequence2Parser(
            LiteralTokenParser("$"),
            K3RegexSpec.digit
        )
    ) { node ->
        val capturingId: Int = node.node2.value - '0'.code
        // The digit's code minus '0' gives the group number, e.g. '3' (51) − 48 = 3, so only
        // groups 0 to 9 can be referenced.
        EmitCapturedText(capturingId)
    }


    // $[N:id]
    // This how set vars are being referenced in target regex
    val mappedSet = map(
        Sequence5Parser(
            LiteralTokenParser("\$["),
            K3RegexSpec.digit,
            LiteralTokenParser(":"),
            K3RegexSpec.varId,
            LiteralTokenParser("]"),
        )
    ) { node ->
        val ctx = inferRegexParserCtx()
        // Same digit-to-number conversion as in groupReference, so the capturing group is limited
        // to 0..9.
        val capturingId = node.node2.value - '0'.code
        val varId = node.node4.value

        // The set is resolved while parsing, not when replacing, so an unknown id fails the whole
        // pattern parse.
        try {
            EmitCapturedSet(
                capturingId = capturingId,
                setId = varId,
                set = ctx.variableResolver.resolveSetById(varId)
            )
        } catch (nsv: NoSuchElementException) {
            // The lookup's NoSuchElementException is rethrown as a K3RegexParserError carrying the
            // missing id, so callers see a regex parser error.
            throw K3RegexParserError(NoSuchSetVar(varId))
        }
    }

    /**
     * mappedSet is listed ahead of groupReference and escapedChar, which also begin with $, and
     * the choice picks among all seven alternatives predictively.
     */
    val atom: MappedParser<Choice7Node<ValueNode<EmitCapturedSet>, ValueNode<EmitAtoms>, ValueNode<EmitAtoms>, ValueNode<EmitAtoms>, ValueNode<EmitCapturedText>, ValueNode<EmitAtoms>, ValueNode<EmitAtoms>>, K3ReplaceInstr>
            = map(
        Choice7Parser(
            mappedSet,
            stringVariable,
            replacementChar,
            escapedChar,
            groupReference,
            escapedCodepoints,
            namedMarker,
            ChoiceStrategy.Predictive
        )
    ) {
        // Every alternative yields a K3ReplaceInstr subtype, so the value of whichever branch
        // matched is taken as that common type.
        it.inferCommonValue()
    }

    val atoms = ManyParser(
        atom
    )

    /**
     * The instructions keep the order in which their atoms appear in the pattern.
     */
    val replaceRegex: MappedParser<ManyNode<ValueNode<K3ReplaceInstr>>, K3ReplaceRegex> = map(
        atoms
    ) { node ->
        K3ReplaceRegex(
            node.nodeList.map { it.value }
        )
    }
}
