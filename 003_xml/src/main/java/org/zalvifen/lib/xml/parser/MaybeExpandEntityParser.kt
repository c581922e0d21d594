/*
 * Runs a wrapped parser, for both parse and predict, on the context that withNextEntityExpanded
 * returns for the chosen entity kind, and hands back the wrapped parser's node and resulting
 * context as they are.
 */
package org.zalvifen.lib.xml.parser

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext

/**
 * Runs [parser] on a context in which the next entity reference of [kindToExpand] is expanded.
 */
class MaybeExpandEntityParser<NodeType : Node>(
    val kindToExpand: EntityKind,
    val parser: Parser<NodeType>
) : Parser<NodeType> {
    override val parse: DeepRecursiveFunction<ParserContext, Pair<NodeType, ParserContext>> =
        DeepRecursiveFunction { input ->
            require(input is XmlParserContext)
            val remapped = input.withNextEntityExpanded(kindToExpand)

            callRecursive(parser.parse, remapped)
        }

    override fun predict(input: ParserContext): Boolean {
        require(input is XmlParserContext)
        return parser.predict(input.withNextEntityExpanded(kindToExpand))
    }
}
