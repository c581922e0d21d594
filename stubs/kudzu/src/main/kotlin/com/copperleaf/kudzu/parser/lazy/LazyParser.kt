// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser.lazy

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext

/** A parser whose grammar is given later by [uses], so that rules can refer to each other. */
class LazyParser<N : Node> : Parser<N> {
    private lateinit var parser: Parser<N>

    fun uses(parser: Parser<N>) {
        this.parser = parser
    }

    override val parse = DeepRecursiveFunction<ParserContext, Pair<N, ParserContext>> { input ->
        parser.parse.callRecursive(input)
    }

    override fun predict(input: ParserContext) = parser.predict(input)
}
