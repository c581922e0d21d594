// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser.noop

import com.copperleaf.kudzu.node.NodeContext
import com.copperleaf.kudzu.node.text.TextNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext

/** Matches nothing, always. */
class NoopParser : Parser<TextNode> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<TextNode, ParserContext>> { input ->
        TextNode(NodeContext(input, input)) to input
    }

    override fun predict(input: ParserContext) = true
}
