// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser.mapped

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext

/** Maps the node of [parser] to a value; the mapper gets the context after the parse. */
class MappedParser<N : Node, V>(
    private val parser: Parser<N>,
    private val mapper: (ParserContext, N) -> V,
) : Parser<ValueNode<V>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<ValueNode<V>, ParserContext>> { input ->
        val (node, rest) = parser.parse.callRecursive(input)
        ValueNode(mapper(rest, node), NodeContext(input, rest)) to rest
    }

    override fun predict(input: ParserContext) = parser.predict(input)
}

/** Replaces the node of [parser] by the node [mapper] gives. */
class FlatMappedParser<N : Node, M : Node>(
    private val parser: Parser<N>,
    private val mapper: (N) -> M,
) : Parser<M> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<M, ParserContext>> { input ->
        val (node, rest) = parser.parse.callRecursive(input)
        mapper(node) to rest
    }

    override fun predict(input: ParserContext) = parser.predict(input)
}
