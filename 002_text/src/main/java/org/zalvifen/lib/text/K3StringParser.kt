/*
 * Parses K3 string source text into either one K3String or a list of K3String set elements, built
 * from kudzu parser combinators. Input is read code point by code point, and the text recognizes
 * backslash escapes, ${id} string variables and $[id] set variables. Each matched piece is
 * appended by its map callback to a builder held in the parser context. That context carries the
 * variable resolver, the marker pool, the permission flags and the mutable builders; parsing
 * advances by copying it while the builders stay shared. Failures travel as ParserError
 * exceptions, and the two internal entry points turn them into error values.
 */
package org.zalvifen.lib.text

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.choice.Choice3Node
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.node.sequence.Sequence2Node
import com.copperleaf.kudzu.node.text.TextNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.SourcePosition
import com.copperleaf.kudzu.parser.chars.CharInParser
import com.copperleaf.kudzu.parser.chars.EndOfInputParser
import com.copperleaf.kudzu.parser.choice.Choice2Parser
import com.copperleaf.kudzu.parser.choice.Choice3Parser
import com.copperleaf.kudzu.parser.choice.Choice4Parser
import com.copperleaf.kudzu.parser.choice.Choice5Parser
import com.copperleaf.kudzu.parser.choice.ChoiceStrategy
import com.copperleaf.kudzu.parser.many.AtLeastParser
import com.copperleaf.kudzu.parser.many.BetweenTimesParser
import com.copperleaf.kudzu.parser.many.ManyParser
import com.copperleaf.kudzu.parser.many.TimesParser
import com.copperleaf.kudzu.parser.mapped.MappedParser
import com.copperleaf.kudzu.parser.predict.PredictionParser
import com.copperleaf.kudzu.parser.sequence.Sequence2Parser
import com.copperleaf.kudzu.parser.sequence.Sequence3Parser
import com.copperleaf.kudzu.parser.sequence.Sequence4Parser
import com.copperleaf.kudzu.parser.text.LiteralTokenParser
import org.zalvifen.lib.parser.InMemoryParserContext
import org.zalvifen.lib.parser.SingleCodePointParser
import org.zalvifen.lib.parser.inferCommonValue
import org.zalvifen.lib.parser.map
import org.zalvifen.lib.text.unicode.NormalizationForm
import org.zalvifen.lib.text.variable.K3VariableId
import org.zalvifen.lib.text.variable.K3VariableResolver
import org.zalvifen.lib.xml.XmlSpec

/**
 * Holds only immutable parser definitions; all per-parse state lives in Context, so the same
 * parser instances serve every call.
 */
@WillRequireMigrationToRichErrors
internal object K3StringParser {
    // *******************************************************************************************************************
    // helpers
    // *******************************************************************************************************************
    val wsRequired = AtLeastParser(CharInParser(' '), 1)

    val wsOptional = ManyParser(CharInParser(' '))

    // *******************************************************************************************************************
    // identifiers
    // *******************************************************************************************************************
    val idChar = CharInParser(buildList {
        addAll('0'..'9')
        addAll('A'..'Z')
        addAll('a'..'z')
        add('_')
    })

    /**
     * Identifier of 1 to 32 characters from idChar, returned as its raw text; with a longer name
     * the closing bracket of ${...} or $[...] meets an id character, so the reference does not
     * parse.
     */
    val id = BetweenTimesParser(idChar, 1, 32) map {
        it.text
    }

    // *******************************************************************************************************************
    // escaped code points
    // *******************************************************************************************************************
    val hexChar: CharInParser = CharInParser(buildList {
        addAll('0'..'9')
        addAll('A'..'F')
        addAll('a'..'f')
    })

    // six-digit code points (10xxxx) are tried first, otherwise one to five hex digits
    val codepoint = Choice2Parser(
        PredictionParser(
            Sequence2Parser(LiteralTokenParser("10"), TimesParser(hexChar, 4))
        ),
        BetweenTimesParser(hexChar, 1, 5),
        ChoiceStrategy.Predictive
    ) map { it.text.toInt(16) }

    /**
     * After u, either a braced list of one or more code points separated by spaces, e.g. u{41
     * 10FFFF} gives [0x41, 0x10FFFF], or exactly four hex digits, e.g. u00E9 gives [0xE9].
     */
    val escapedCodepoint = Sequence2Parser(
        LiteralTokenParser("u"),
        Choice2Parser(
            Sequence4Parser(
                LiteralTokenParser("{"),
                codepoint,
                ManyParser(Sequence2Parser(wsRequired, codepoint)),
                LiteralTokenParser("}")
            ) map {
                // First code point, then the one after each run of spaces, kept in input order.
                buildList {
                    add(it.node2.value)
                    addAll(it.node3.nodeList.map {
                        it.node2.value
                    })
                }
            },
            TimesParser(hexChar, 4) map {
                listOf(it.text.toInt(16))
            },
            ChoiceStrategy.Predictive
        )
    ) map {
        // Both alternatives yield a list of code points; this reduces the choice node to that
        // list.
        inferCommonValue(it.node2)
    }

    // *******************************************************************************************************************
    // marker
    // *******************************************************************************************************************
    val escapedMarker = Sequence4Parser(
        LiteralTokenParser("m"),
        LiteralTokenParser("{"),
        XmlSpec.nmtoken,
        LiteralTokenParser("}")
    ) map { node ->
        val parserContext = inferParserContext()
        // The pool comes from the context, so every marker name in one parse is looked up in the
        // same markerPool object passed by the caller.
        parserContext.markerPool.getOrAllocateByName(node.node3.text)
    }

    // *******************************************************************************************************************
    // general handling of:
    // - escaped codepoints
    // - raw codepoints
    // - markers
    // *******************************************************************************************************************
    val escaped: Parser<Sequence2Node<TextNode, Choice3Node<ValueNode<Unit>, ValueNode<Unit>, ValueNode<Unit>>>> =
        Sequence2Parser(
            LiteralTokenParser("\\"),
            Choice3Parser(
                escapedCodepoint map { cps ->
                    val parserContext = inferParserContext()

                    // The flag is checked only after the escape has fully parsed, so a disallowed
                    // escape reports EscapedCodePointNotAllowed rather than a syntax error.
                    if (!parserContext.allowEscapedCodePoints) {
                        throw ParserError(EscapedCodePointNotAllowed)
                    }

                    // Code points go straight into the shared builder; the value of this mapping
                    // is just Unit.
                    cps.value.forEach {
                        parserContext.currentK3StringBuilder.appendCodePoint(it)
                    }
                },
                escapedMarker map { marker ->
                    val parserContext = inferParserContext()

                    if (!parserContext.allowEscapedMarkers) {
                        throw ParserError(MarkerNotAllowed)
                    }

                    parserContext.currentK3StringBuilder.appendMarker(marker.value)
                },
                SingleCodePointParser() map {
                    val parserContext = inferParserContext()
                    // Any other escaped code point is taken literally: \\ gives a backslash, \$
                    // gives a dollar sign that cannot start a variable reference, and in set
                    // values a backslash before a space puts the space inside an element.
                    parserContext.currentK3StringBuilder.appendCodePoint(it.codePoint)
                },
                ChoiceStrategy.Predictive
            )
        )

    // *******************************************************************************************************************
    // string variables
    // *******************************************************************************************************************
    val stringVar = Sequence3Parser(LiteralTokenParser("\${"), id, LiteralTokenParser("}")) map { node ->
        val parserContext = inferParserContext()

        // Checked before resolution, so a disallowed reference is rejected even when the variable
        // exists.
        if (!parserContext.allowStringVarRefs) {
            throw ParserError(StringVarNotAllowed)
        }

        val id = K3VariableId(node.node2.value)
        try {
            // The resolved text is appended as it is and is not run through these parsers again,
            // so escapes or references inside it are not expanded.
            val newStr = parserContext.variableResolver.resolveStringById(id)

            parserContext.currentK3StringBuilder.append(newStr)
        } catch (e: NoSuchElementException) {
            // Only NoSuchElementException becomes NoSuchStringVar; any other exception from the
            // resolver reaches the entry points and becomes SyntaxError with its message.
            throw ParserError(NoSuchStringVar(id))
        }
    }

    // *******************************************************************************************************************
    // set variables
    // *******************************************************************************************************************
    val setVarRef = Sequence3Parser(LiteralTokenParser("$["), id, LiteralTokenParser("]")) map { node ->
        node.node2.value
    }

    // *******************************************************************************************************************
    // values
    // *******************************************************************************************************************
    val genericValue = ManyParser(
        Choice4Parser(
            escaped,
            stringVar,
            setVarRef map {
                // Set references are recognized in plain values only so that they can be rejected
                // with SetVarNotAllowed instead of $[ being read as plain text.
                throw ParserError(SetVarNotAllowed)
            },
            SingleCodePointParser() map {
                val parserContext = inferParserContext()
                // Listed last in the predictive choice, this keeps any code point that does not
                // start an escape or a reference as literal text.
                parserContext.currentK3StringBuilder.appendCodePoint(it.codePoint)
            },
            ChoiceStrategy.Predictive
        )
    ) map {
        val ctx = inferParserContext()

        // Every piece was already appended by the callbacks above, so the result is read from the
        // builder after the loop and normalized to NFD; the builder starts empty because each
        // parse builds a new Context.
        ctx.currentK3StringBuilder.toK3String().normalize(NormalizationForm.NFD)
    }

    // *******************************************************************************************************************
    // set values
    // *******************************************************************************************************************
    val setVarValue = ManyParser(
        Choice5Parser(
            escaped,
            stringVar,
            Sequence2Parser(
                setVarRef,
                Choice2Parser(EndOfInputParser(), wsRequired, ChoiceStrategy.Predictive)
            ) map { node ->
                val parserContext = inferParserContext()

                // A set reference must begin an element, so text such as a$[x] fails this require,
                // and the resulting IllegalArgumentException ends up as SyntaxError.
                require(parserContext.currentK3StringBuilder.isEmpty())

                val id = K3VariableId(node.node1.value)
                try {
                    val setToInsert = parserContext.variableResolver.resolveSetById(id)
                    // Members of the referenced set go directly into the result list without
                    // passing through the string builder; the following space or end of input is
                    // consumed along with the reference, so the builder is still empty afterwards.
                    parserContext.currentSetBuilder!!.addAll(setToInsert)
                } catch (e: NoSuchElementException) {
                    throw ParserError(NoSuchSetVar(id))
                }
            },
            wsRequired map {
                val parserContext = inferParserContext()
                // A run of spaces closes the current element; leading, trailing or repeated runs
                // add nothing because finishAndClear skips an empty builder.
                parserContext.finishAndClear()
            },
            SingleCodePointParser() map {
                val parserContext = inferParserContext()
                parserContext.currentK3StringBuilder.appendCodePoint(it.codePoint)
            },
            ChoiceStrategy.Predictive
        )
    ) map {
        val ctx = inferParserContext()

        // Closes the last element, which has no space after it.
        ctx.finishAndClear()

        // Duplicate elements, by equals, are dropped and each kept element stays at the position
        // of its first occurrence.
        ctx.currentSetBuilder!!.toList().distinct()
    }

    /**
     * Entry point for a single string value. A ParserError yields the error it carries, and any
     * other throwable, such as a failed require or a resolver failure, becomes SyntaxError with
     * its message, or the word unavailable if it has none.
     */
    internal fun parseGeneric(
        variableResolver: K3VariableResolver,
        markerPool: K3MutableMarkerPool,
        value: String,
        allowEscapedCodePoints: Boolean,
        allowEscapedMarkers: Boolean,
        allowStringVarRefs: Boolean,
    ): K3StringOrError = try {
        parse(
            variableResolver,
            markerPool,
            genericValue,
            value,
            allowEscapedCodePoints,
            allowEscapedMarkers,
            allowStringVarRefs
        )
    } catch (e: ParserError) {
        e.error
    } catch (e: Throwable) {
        SyntaxError(e.message ?: "unavailable")
    }

    internal fun parseSetVarValue(
        variableResolver: K3VariableResolver,
        markerPool: K3MutableMarkerPool,
        value: String
    ): K3ListOfK3StringOrError = try {
        // Starts with an empty set builder, which the set callbacks rely on through !!; every
        // escape and variable kind is allowed here.
        K3ListOfK3StringOrError.Success(parse(
            variableResolver,
            markerPool,
            setVarValue,
            value,
            allowEscapedCodePoints = true,
            allowEscapedMarkers = true,
            allowStringVarRefs = true
        ) { ctx -> ctx.copy(currentSetBuilder = mutableListOf()) })
    } catch (e: ParserError) {
        e.error
    } catch (e: Throwable) {
        SyntaxError(e.message ?: "unavailable")
    }

    // *******************************************************************************************************************
    // parse methods
    // *******************************************************************************************************************
    private fun <N : Node, V> parse(
        variableResolver: K3VariableResolver,
        markerPool: K3MutableMarkerPool,
        parser: MappedParser<N, V>,
        input: String,
        allowEscapedCodePoints: Boolean,
        allowEscapedMarkers: Boolean,
        allowStringVarRefs: Boolean,
        transformCtx: (Context) -> Context = { it }
    ): V {
        // Each call gets a fresh Context and so fresh builders; transformCtx lets the caller add
        // state such as the set builder before parsing starts.
        val (node, remaining) = Context(
            variableResolver,
            markerPool,
            input,
            allowEscapedCodePoints,
            allowEscapedMarkers,
            allowStringVarRefs
        )
            .let { transformCtx(it) }
            .let { parser.parse(it) }
        // Input that the value parser leaves unconsumed is rejected, because a value must cover
        // the whole string.
        if (!remaining.isEmpty()) {
            throw ParserError(SyntaxError("remaining input left"))
        }
        return node.value
    }

    // *******************************************************************************************************************
    // contexts
    // *******************************************************************************************************************
    private data class Context(
        val variableResolver: K3VariableResolver,
        val markerPool: K3MutableMarkerPool,
        override val input: String,
        val allowEscapedCodePoints: Boolean,
        val allowEscapedMarkers: Boolean,
        val allowStringVarRefs: Boolean,
        val currentK3StringBuilder: K3StringBuilder = K3StringBuilder(),
        val currentSetBuilder: MutableList<K3String>? = null,
        override val index: Int = 0,
        override val sourcePosition: SourcePosition = SourcePosition()
    ) : InMemoryParserContext<Context>() {
        /**
         * The data class copy keeps the same builder and set list references, so text appended at
         * one position stays visible after the parser advances.
         */
        override fun withNewPosition(index: Int, sourcePosition: SourcePosition): Context = copy(
            index = index,
            sourcePosition = sourcePosition
        )
    }

    /**
     * Callbacks receive the context as ParserContext. The cast holds because parse always starts
     * from a Context and withNewPosition returns a Context; a ClassCastException would be reported
     * as SyntaxError.
     */
    private fun ParserContext.inferParserContext(): Context = this as Context

    /**
     * Moves the pending element into the set list and clears the builder for the next element.
     * Because of !!, it may run only while a set builder exists, and in this object only
     * parseSetVarValue creates one.
     */
    private fun Context.finishAndClear() {
        if (currentK3StringBuilder.isNotEmpty()) {
            currentSetBuilder!!.add(currentK3StringBuilder.toK3String())
            currentK3StringBuilder.clear()
        }
    }

    // *******************************************************************************************************************
    // error helpers
    // *******************************************************************************************************************

    private class ParserError(val error: K3StringErrorsUnion) : Exception()
}
