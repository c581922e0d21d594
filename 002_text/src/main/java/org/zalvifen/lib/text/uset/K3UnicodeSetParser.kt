package org.zalvifen.lib.text.uset

import com.copperleaf.kudzu.node.chars.CharNode
import com.copperleaf.kudzu.node.choice.Choice2Node
import com.copperleaf.kudzu.node.many.ManyNode
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.node.sequence.Sequence3Node
import com.copperleaf.kudzu.node.sequence.Sequence4Node
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.SourcePosition
import com.copperleaf.kudzu.parser.chars.CharInParser
import com.copperleaf.kudzu.parser.chars.HexDigitParser
import com.copperleaf.kudzu.parser.choice.Choice2Parser
import com.copperleaf.kudzu.parser.choice.Choice3Parser
import com.copperleaf.kudzu.parser.choice.Choice7Parser
import com.copperleaf.kudzu.parser.choice.ChoiceStrategy
import com.copperleaf.kudzu.parser.lazy.LazyParser
import com.copperleaf.kudzu.parser.many.AtLeastParser
import com.copperleaf.kudzu.parser.many.BetweenTimesParser
import com.copperleaf.kudzu.parser.many.ManyParser
import com.copperleaf.kudzu.parser.many.TimesParser
import com.copperleaf.kudzu.parser.maybe.MaybeParser
import com.copperleaf.kudzu.parser.noop.NoopParser
import com.copperleaf.kudzu.parser.predict.PredictionParser
import com.copperleaf.kudzu.parser.sequence.Sequence2Parser
import com.copperleaf.kudzu.parser.sequence.Sequence3Parser
import com.copperleaf.kudzu.parser.sequence.Sequence4Parser
import com.copperleaf.kudzu.parser.sequence.Sequence5Parser
import com.copperleaf.kudzu.parser.sequence.Sequence6Parser
import com.copperleaf.kudzu.parser.sequence.Sequence9Parser
import com.copperleaf.kudzu.parser.sequence.SequenceNParser
import com.copperleaf.kudzu.parser.text.LiteralTokenParser

import org.zalvifen.lib.parser.InMemoryParserContext
import org.zalvifen.lib.parser.SingleCodePointParser
import org.zalvifen.lib.parser.inferCommonValue
import org.zalvifen.lib.parser.map
import org.zalvifen.lib.text.K3StringAtom
import org.zalvifen.lib.text.WillRequireMigrationToRichErrors
import org.zalvifen.lib.text.variable.K3VariableId
import org.zalvifen.lib.text.variable.K3VariableResolver

/**
 * Parser for the unicode set syntax of [K3UnicodeSet].
 */
@WillRequireMigrationToRichErrors
object K3UnicodeSetParser {

    /**
     * Parses [input] into a [K3UnicodeSet], resolving `${id}` string variables and `$[id]` set variables through
     * [variableResolver].
     *
     * Returns an error instead if the input is invalid, uses a sequence that is not allowed, or is not consumed
     * completely.
     */
    fun parse(variableResolver: K3VariableResolver, input: String): K3UnicodeSetOrError {
        return try {
            val ctx = Context(input = input, variableResolver = variableResolver)
            val result = unicodeSet.parse(ctx)
            if (!result.second.isEmpty())
                return SyntaxError("remaining input left")

            result.first.value
        } catch (e: K3UnicodeSetParser.ParserError) {
            e.error
        } catch (e: Throwable) {
            SyntaxError(e.message ?: "unavailable")
        }
    }

    private fun throwDisallowedSeq(seq: String): Nothing {
        throw ParserError(
            DisallowedInKeyboard3(
                "sequence $seq is disallowed in keyboard3, " +
                        "use \\u{…hh} instead",
            ),
        )
    }

    val wsRequired = AtLeastParser(CharInParser(' '), 1)
    val wsOptional = ManyParser(CharInParser(' '))

    val varIdChar =
        CharInParser(('0'..'9') + ('A'..'Z') + ('a'..'z') + ('_'..'_'))

    val varId: BetweenTimesParser<CharNode> =
        BetweenTimesParser(varIdChar, 1, 32)

    val varRefString =
        Sequence3Parser(LiteralTokenParser("\${"), varId, LiteralTokenParser("}")).map { (_, _, varIdNode, _) ->
            val varId = K3VariableId(varIdNode.text)
            try {
                (this as Context).variableResolver.resolveStringById(varId)
            } catch (e: NoSuchElementException) {
                throw ParserError(NoSuchStringVar(varId))
            }
        }

    val varRefUSet =
        Sequence3Parser(LiteralTokenParser("$["), varId, LiteralTokenParser("]")).map { (_, _, varIdNode, _) ->
            val varId = K3VariableId(varIdNode.text)
            try {
                (this as Context).variableResolver.resolveUSetById(varId)
            } catch (e: NoSuchElementException) {
                throw ParserError(NoSuchUSetVar(varId))
            }
        }

    val hex = HexDigitParser()

    val hexCodePoint =
        Choice2Parser(
            Sequence2Parser(
                LiteralTokenParser("1"),
                Choice3Parser(
                    Sequence2Parser(LiteralTokenParser("0"), BetweenTimesParser(hex, 0, 4)),
                    BetweenTimesParser(hex, 1, 4),
                    NoopParser(),
                    ChoiceStrategy.Predictive,
                ),
            ),
            BetweenTimesParser(hex, 1, 5),
            ChoiceStrategy.Predictive,
        ).map { it.text.toInt(16) }

    val bracketedHex =
        Sequence6Parser(
            LiteralTokenParser("{"),
            wsOptional,
            hexCodePoint,
            ManyParser(PredictionParser(Sequence2Parser(wsRequired, hexCodePoint))),
            wsOptional,
            LiteralTokenParser("}"),
        ).map { (_, _, _, firstNode, manyNodes) ->
            buildList {
                add(firstNode.value)
                manyNodes.nodeList.forEach { add(it.node2.value) }
            }
        }

    val charName: Parser<Sequence4Node<ManyNode<CharNode>, CharNode, ManyNode<CharNode>, ManyNode<CharNode>>> = run {
        val firstChar = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        val manyChar = buildList {
            addAll(firstChar)
            add('-')
            add('_')
            add(' ')
        }
        Sequence4Parser(wsOptional, CharInParser(firstChar), ManyParser(CharInParser(manyChar)), wsOptional)
    }

    val quoted =
        Choice7Parser(
            LiteralTokenParser("\\").map { it.text[0].code },
            Sequence2Parser(
                LiteralTokenParser("u"),
                Choice2Parser(
                    bracketedHex.map { node ->
                        if (node.value.size == 1) node.value[0]
                        else throwDisallowedSeq("\\u{h..h h..h ..}")
                    },
                    TimesParser(hex, 4).map { it.text.toInt(16) }.map { throwDisallowedSeq("\\uhhhh") },
                    ChoiceStrategy.Predictive,
                ),
            ).map { (_, _, cp) -> inferCommonValue(cp) },
            Sequence2Parser(
                LiteralTokenParser("x"),
                Choice2Parser(
                    bracketedHex.map { throwDisallowedSeq("\\x{h..h}") },
                    TimesParser(hex, 2).map { it.text.toInt(16) }.map { throwDisallowedSeq("\\xhh") },
                    ChoiceStrategy.Predictive,
                ),
            ).map { (_, _, cp) -> inferCommonValue(cp) },
            Sequence2Parser(LiteralTokenParser("U"), TimesParser(hex, 8)).map { throwDisallowedSeq("\\Uhhhhhhhh") },
            Sequence4Parser(LiteralTokenParser("N"), LiteralTokenParser("{"), charName, LiteralTokenParser("}"))
                .map { throwDisallowedSeq("\\N{name}") },
            SequenceNParser(CharInParser('a', 'b', 't', 'n', 'v', 'f', 'r')).map { node -> throwDisallowedSeq("\\" + node.text) },
            SingleCodePointParser().map { it.codePoint },
            ChoiceStrategy.Predictive,
        ).map { inferCommonValue(it) }

    val char =
        Choice2Parser(
            Sequence2Parser(LiteralTokenParser("\\"), quoted).map { (_, _, cp) -> cp.value },
            SingleCodePointParser { it !in (listOf('^', '&', '-', '[', ']', '\\', '{', '$', ' ').map { it.code }) }.map { it.codePoint },
            ChoiceStrategy.Predictive,
        ).map { inferCommonValue(it) }

    val charInString =
        Choice2Parser(
            Sequence2Parser(LiteralTokenParser("\\"), quoted).map { (_, _, cp) -> cp.value },
            SingleCodePointParser { it !in (listOf('^', '\\', '}', ' ').map { it.code }) }.map { it.codePoint },
            ChoiceStrategy.Predictive,
        ).map { inferCommonValue(it) }

    val string =
        Sequence6Parser(
            LiteralTokenParser("{"),
            wsOptional,
            charInString,
            ManyParser(charInString).map { node ->
                if (node.nodeList.isNotEmpty()) throw ParserError(DisallowedInKeyboard3("multi-character strings are not supported in keyboard3"))
            },
            wsOptional,
            LiteralTokenParser("}"),
        ).map { (_, _, _, cp) -> cp.value }

    val element =
        Choice3Parser(
            varRefString.map { node ->
                val k3String = node.value
                if (k3String.length != 1) throw ParserError(DisallowedInKeyboard3("string vars referenced in usets must have exactly 1 code point"))
                if (k3String[0].type != K3StringAtom.Type.CODEPOINT) throw ParserError(
                    DisallowedInKeyboard3(
                        "string vars referenced in usets must not contain markers"
                    )
                )

                k3String[0].codePoint
            },
            string,
            char,
            ChoiceStrategy.Predictive,
        ).map { inferCommonValue(it) }

    val range =
        Sequence2Parser(
            element,
            MaybeParser(PredictionParser(Sequence2Parser(LiteralTokenParser("-"), element))),
        ).map { (_, startNode, maybeEndNode) ->
            val start = startNode.value
            val end = maybeEndNode.node?.node2?.value ?: start

            require(end >= start)

            start..end
        }

    val unicodeSet = LazyParser<ValueNode<K3UnicodeSet>>()

    val seq: Parser<Choice2Node<Sequence3Node<ValueNode<K3UnicodeSet>, ManyNode<CharNode>, ManyNode<Sequence4Node<CharNode, ManyNode<CharNode>, ValueNode<K3UnicodeSet>, ManyNode<CharNode>>>>, ValueNode<IntRange>>> =
        Choice2Parser(
            Sequence3Parser(
                unicodeSet,
                wsOptional,
                ManyParser(Sequence4Parser(CharInParser('&', '-'), wsOptional, unicodeSet, wsOptional)),
            ),
            Sequence2Parser(range, wsOptional).map { (_, rangeNode) -> rangeNode.value },
            ChoiceStrategy.Predictive,
        )

    val unicodeSetExpr =
        Sequence9Parser(
            LiteralTokenParser("["),
            MaybeParser(LiteralTokenParser("^")),
            wsOptional,
            MaybeParser(LiteralTokenParser("-")),
            wsOptional,
            ManyParser(seq),
            MaybeParser(CharInParser('$', ' ', '-')),
            wsOptional,
            LiteralTokenParser("]"),
        ).map { (_, _, invNode, _, leadingMinusNode, _, manySeqNodes, trailingCharNode) ->
            val builder = K3UnicodeSetBuilder()

            if (leadingMinusNode.node != null) {
                builder.union(leadingMinusNode.node!!.text[0].code)
            }
            manySeqNodes.nodeList.forEach { seqNode ->
                when (seqNode) {
                    is Choice2Node.Option1 -> {
                        val (_, firstUSetNode, _, manyUsetNodes) = seqNode.node
                        builder.union(firstUSetNode.value)

                        manyUsetNodes.nodeList.forEach { (_, opNode, _, usetNode) ->
                            when (opNode.char) {
                                '&' -> builder.intersect(usetNode.value)
                                '-' -> builder.difference(usetNode.value)
                                else -> error("unreachable")
                            }
                        }
                    }

                    is Choice2Node.Option2 -> {
                        builder.union(seqNode.node.value)
                    }
                }
            }

            if (trailingCharNode.node != null) {
                // a trailing `$` stands for U+FFFF
                if (trailingCharNode.node!!.text[0] == '$') {
                    builder.union(0xFFFF)
                } else {
                    builder.union(trailingCharNode.node!!.text[0].code)
                }
            }

            if (invNode.node != null)
                builder.invert()

            builder.toK3UnicodeSet()
        }


    init {
        unicodeSet.uses(
            Choice2Parser(unicodeSetExpr, varRefUSet, ChoiceStrategy.Predictive).map { inferCommonValue(it) }
        )
    }

    private class ParserError(val error: K3UnicodeSetOrError) : Exception()

    private data class Context(
        override val input: String,
        val variableResolver: K3VariableResolver,
        override val index: Int = 0,
        override val sourcePosition: SourcePosition = SourcePosition(),
    ) : InMemoryParserContext<Context>() {
        override fun withNewPosition(index: Int, sourcePosition: SourcePosition): Context {
            return copy(index = index, sourcePosition = sourcePosition)
        }
    }
}
