// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.node

import com.copperleaf.kudzu.parser.ParserContext

/** Where a node starts and ends in the input. */
data class NodeContext(val start: ParserContext, val end: ParserContext)

abstract class Node {
    abstract val context: NodeContext

    /** The input the node covers, read from the end context so that text expanded on the way is included. */
    open val text: String
        get() = context.end.input.substring(context.start.index, context.end.index)
}
