// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser.many

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext
import com.copperleaf.kudzu.node.many.ManyNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.ParserException

/**
 * Repeats [parser] between [min] and [max] times while it predicts (and [stop], if any, does not);
 * an item that consumes nothing ends the run.
 */
abstract class RepeatParser<N : Node>(
    private val parser: Parser<N>,
    private val min: Int,
    private val max: Int = Int.MAX_VALUE,
    private val stop: Parser<*>? = null,
) : Parser<ManyNode<N>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<ManyNode<N>, ParserContext>> { input ->
        val nodes = mutableListOf<N>()
        var rest = input
        while (nodes.size < max && (nodes.size < min || (stop?.predict(rest) != true && parser.predict(rest)))) {
            val (node, next) = parser.parse.callRecursive(rest)
            nodes += node
            val consumed = next.index != rest.index
            rest = next
            if (!consumed && nodes.size >= min) break
        }
        if (nodes.size < min) throw ParserException("Expected at least $min items", this@RepeatParser, rest)
        ManyNode(nodes, NodeContext(input, rest)) to rest
    }

    override fun predict(input: ParserContext) = min == 0 || parser.predict(input)
}

class ManyParser<N : Node>(parser: Parser<N>) : RepeatParser<N>(parser, 0)

class AtLeastParser<N : Node>(parser: Parser<N>, minSize: Int) : RepeatParser<N>(parser, minSize)

class TimesParser<N : Node>(parser: Parser<N>, times: Int) : RepeatParser<N>(parser, times, times)

class BetweenTimesParser<N : Node>(parser: Parser<N>, minSize: Int, maxSize: Int) : RepeatParser<N>(parser, minSize, maxSize)

/** Repeats [parser] while [stopWhen] does not predict; never consumes [stopWhen]. */
class UntilParser<N : Node>(parser: Parser<N>, stopWhen: Parser<*>) : RepeatParser<N>(parser, 0, stop = stopWhen)

/** One or more [parser] items with [separator] between them; the separators are dropped. */
class SeparatedByParser<N : Node>(
    private val parser: Parser<N>,
    private val separator: Parser<*>,
) : Parser<ManyNode<N>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<ManyNode<N>, ParserContext>> { input ->
        var (node, rest) = parser.parse.callRecursive(input)
        val nodes = mutableListOf(node)
        while (separator.predict(rest)) {
            rest = separator.parse.callRecursive(rest).second
            parser.parse.callRecursive(rest).let { nodes += it.first; rest = it.second }
        }
        ManyNode(nodes, NodeContext(input, rest)) to rest
    }

    override fun predict(input: ParserContext) = parser.predict(input)
}
