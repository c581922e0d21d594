// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser.predict

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.ParserException

/** Parses as [parser] does; predicts by a whole trial parse of it. */
class PredictionParser<N : Node>(private val parser: Parser<N>) : Parser<N> {
    override val parse get() = parser.parse

    override fun predict(input: ParserContext) = try {
        parser.parse(input)
        true
    } catch (e: ParserException) {
        false
    }
}
