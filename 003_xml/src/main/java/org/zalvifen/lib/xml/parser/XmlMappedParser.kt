/*
 * Wraps an inner parser so each node it yields becomes a ValueNode holding a mapped value of type
 * T. Control runs the inner parse, optionally builds a source range, then calls the mapper, which
 * also returns the context that parsing continues from. Both the input and the remaining context
 * must be XmlParserContext, or require throws.
 */
package org.zalvifen.lib.xml.parser

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.ParserException
import org.zalvifen.lib.meta.source.SourceRange

public class XmlMappedParser<ParserNodeType : Node, T>(
    public val parser: Parser<ParserNodeType>,
    public val withSourceRange: Boolean = false,
    public val remapErrors: (ParserContext, Parser<*>, ParserException) -> ParserException = { _, _, e -> e },
    public val mapperFunction: XmlParserContext.(ParserNodeType, SourceRange?) -> Pair<T, XmlParserContext>,
) : Parser<ValueNode<T>> {
    override val parse: DeepRecursiveFunction<ParserContext, Pair<ValueNode<T>, ParserContext>> =
        DeepRecursiveFunction { input ->
            require(input is XmlParserContext)

            val (node: ParserNodeType, remaining: ParserContext) = try {
                callRecursive(parser.parse, input)
            } catch (e: ParserException) {
                // The exception passed on is whatever remapErrors returns, given the starting
                // context; by default that is the original exception.
                throw remapErrors(input, parser, e)
            }
            require(remaining is XmlParserContext)

            // The mapper gets null unless both this parser's flag and the context's
            // provideSourceRanges option are set.
            val sourceRange = if (withSourceRange) provideSourceRange(input, remaining) else null

            val nodeWithParentContext = remaining.copy(errorCtx = input)
            val (mappedValue, mappedContext) = mapperFunction(nodeWithParentContext, node, sourceRange)
            val mappedContextWithoutParent = mappedContext.copy(errorCtx = null)
            // The node keeps the mapper's context with errorCtx still set to input, while the context
            // passed on has errorCtx cleared.
            ValueNode(mappedValue, NodeContext(input, mappedContext)) to mappedContextWithoutParent
        }

    private fun provideSourceRange(startCtx: XmlParserContext, endCtx: XmlParserContext): SourceRange? {
        if (!startCtx.options.provideSourceRanges) return null
        return SourceRange(
            fileRef = startCtx.fileRef,
            start = startCtx.currentSourcePosition(),
            endExclusive = endCtx.currentSourcePosition(),
        )
    }

    override fun predict(input: ParserContext): Boolean {
        // The mapper plays no part in prediction.
        return parser.predict(input)
    }
}
