// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser.maybe

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext
import com.copperleaf.kudzu.node.maybe.MaybeNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext

/** Parses [parser] where it predicts, else matches nothing; a match of no input gives no node either. */
class MaybeParser<N : Node>(private val parser: Parser<N>) : Parser<MaybeNode<N>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<MaybeNode<N>, ParserContext>> { input ->
        val (node, rest) = if (parser.predict(input)) parser.parse.callRecursive(input) else null to input
        if (node != null && rest.index != input.index) {
            MaybeNode(node, NodeContext(input, rest)) to rest
        } else {
            MaybeNode<N>(null, NodeContext(input, input)) to input
        }
    }

    override fun predict(input: ParserContext) = true
}
