// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser.chars

import com.copperleaf.kudzu.node.NodeContext
import com.copperleaf.kudzu.node.chars.CharNode
import com.copperleaf.kudzu.node.text.TextNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.ParserException

/** One char for which [validChar] holds. */
open class BaseCharParser(
    private val validChar: (Char) -> Boolean,
    private val errorMessage: (Char) -> String,
) : Parser<CharNode> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<CharNode, ParserContext>> { input ->
        if (input.isEmpty()) throw ParserException("Unexpected end of input", this@BaseCharParser, input)
        val (char, rest) = input.nextChar()
        if (!validChar(char)) throw ParserException(errorMessage(char), this@BaseCharParser, input)
        CharNode(char, NodeContext(input, rest)) to rest
    }

    override fun predict(input: ParserContext) = !input.isEmpty() && validChar(input.peekNextChar())
}

open class CharInParser(val chars: List<Char>) :
    BaseCharParser({ it in chars }, { "Expected one of $chars, got '$it'" }) {
    constructor(vararg chars: Char) : this(chars.toList())
}

fun CharInParser(chars: CharArray) = CharInParser(chars.toList())

class CharNotInParser(vararg chars: Char) :
    BaseCharParser({ it !in chars }, { "Unexpected '$it'" })

class DigitParser : BaseCharParser({ it in '0'..'9' }, { "Expected a digit, got '$it'" })

class HexDigitParser :
    BaseCharParser({ it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }, { "Expected a hex digit, got '$it'" })

/** Matches, without consuming anything, only where no input is left. */
class EndOfInputParser : Parser<TextNode> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<TextNode, ParserContext>> { input ->
        if (!input.isEmpty()) throw ParserException("Expected end of input", this@EndOfInputParser, input)
        TextNode(NodeContext(input, input)) to input
    }

    override fun predict(input: ParserContext) = input.isEmpty()
}
