/*
 * Reads one Unicode code point from a Kudzu ParserContext, joining a high surrogate with a
 * following low surrogate, and succeeds only if the caller's predicate accepts it. parse and
 * predict both go through readCodePoint, so prediction judges exactly the code point a parse would
 * consume.
 */
package org.zalvifen.lib.parser

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.ParserException

class CodePointNode(val codePoint: Int, override val context: NodeContext) : Node()

/**
 * Parses one code point, a surrogate pair counting once, for which [isValidCodePoint] holds.
 */
class SingleCodePointParser(val isValidCodePoint: (Int) -> Boolean = { true }) : Parser<CodePointNode> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<CodePointNode, ParserContext>> { input ->
        val (codePoint, rest) = readCodePoint(input)
            ?: throw ParserException("Unexpected end of input", this@SingleCodePointParser, input)
        if (!isValidCodePoint(codePoint)) {
            // The message shows the code point in lowercase hex, so 0x1F600 prints as U+1f600.
            throw ParserException("Invalid code point U+${codePoint.toString(16)}", this@SingleCodePointParser, input)
        }
        CodePointNode(codePoint, NodeContext(input, rest)) to rest
    }

    override fun predict(input: ParserContext): Boolean =
        readCodePoint(input)?.let { (codePoint, _) -> isValidCodePoint(codePoint) } ?: false

    private fun readCodePoint(input: ParserContext): Pair<Int, ParserContext>? {
        if (input.isEmpty()) return null
        val (high, afterHigh) = input.nextChar()
        // A high surrogate with no low surrogate after it, or a lone low surrogate, is returned as
        // its own char code.
        if (high.isHighSurrogate() && !afterHigh.isEmpty() && afterHigh.peekNextChar().isLowSurrogate()) {
            val (low, afterLow) = afterHigh.nextChar()
            return Character.toCodePoint(high, low) to afterLow
        }
        return high.code to afterHigh
    }
}
