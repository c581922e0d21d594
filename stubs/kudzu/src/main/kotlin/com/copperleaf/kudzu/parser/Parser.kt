// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser

import com.copperleaf.kudzu.node.Node

/**
 * Parses a node from a context. Repetitions, options and choices ask [predict] (a cheap look at the
 * next input) whether to try [parse]; they never back off from a failed parse.
 */
interface Parser<out N : Node> {
    val parse: DeepRecursiveFunction<ParserContext, Pair<@UnsafeVariance N, ParserContext>>

    fun predict(input: ParserContext): Boolean
}

/** A failed parse: [input] is the context where [parser] failed. */
class ParserException(message: String, val parser: Parser<*>, val input: ParserContext) : Exception(message)

data class SourcePosition(val lineNumber: Int = 1, val lineColumn: Int = 1) {
    override fun toString() = "$lineNumber:$lineColumn"
}
