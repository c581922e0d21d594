package org.zalvifen.lib.xml.parser

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.ParserException

public class XmlMappedContextParser<ParserNodeType : Node>(
    public val parser: Parser<ParserNodeType>,
    public val remapErrors: (ParserContext, Parser<*>, ParserException) -> ParserException = { _, _, e -> e },
    public val mapperFunction: (XmlParserContext, ParserNodeType) -> XmlParserContext,
) : Parser<ParserNodeType> {
    override val parse: DeepRecursiveFunction<ParserContext, Pair<ParserNodeType, ParserContext>> =
        DeepRecursiveFunction { input ->
            require(input is XmlParserContext)

            val (node: ParserNodeType, remaining: ParserContext) = try {
                callRecursive(parser.parse, input)
            } catch (e: ParserException) {
                throw remapErrors(input, parser, e)
            }
            require(remaining is XmlParserContext)

            // The mapper gets the context after parsing, with errorCtx set to the context before it,
            // so both states are visible.
            val nodeWithParentContext = remaining.copy(errorCtx = input)
            val mappedContext = mapperFunction(nodeWithParentContext, node)
            // errorCtx is cleared so later parsers do not hold a link to earlier contexts.
            val mappedContextWithoutParent = mappedContext.copy(errorCtx = null)
            node to mappedContextWithoutParent
        }

    override fun predict(input: ParserContext): Boolean {
        return parser.predict(input)
    }
}
