// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser.text

import com.copperleaf.kudzu.node.NodeContext
import com.copperleaf.kudzu.node.text.TextNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.ParserException

/** The longest run of chars valid at their index; the run must then pass [isValidText]. */
open class BaseTextParser(
    private val isValidChar: (Int, Char) -> Boolean,
    private val isValidText: (String) -> Boolean,
    private val errorMessage: () -> String,
    private val allowEmptyInput: Boolean,
) : Parser<TextNode> {
    fun isValidChar(): (Int, Char) -> Boolean = isValidChar

    override val parse = DeepRecursiveFunction<ParserContext, Pair<TextNode, ParserContext>> { input ->
        var rest = input
        val text = StringBuilder()
        while (!rest.isEmpty() && isValidChar(text.length, rest.peekNextChar())) {
            val (char, next) = rest.nextChar()
            text.append(char)
            rest = next
        }
        if (!isValidText(text.toString())) throw ParserException(errorMessage(), this@BaseTextParser, input)
        TextNode(NodeContext(input, rest)) to rest
    }

    override fun predict(input: ParserContext) =
        allowEmptyInput || (!input.isEmpty() && isValidChar(0, input.peekNextChar()))
}

class LiteralTokenParser(val expected: String) : Parser<TextNode> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<TextNode, ParserContext>> { input ->
        val rest = consume(input) ?: throw ParserException("Expected '$expected'", this@LiteralTokenParser, input)
        TextNode(NodeContext(input, rest)) to rest
    }

    override fun predict(input: ParserContext) = consume(input) != null

    private fun consume(input: ParserContext): ParserContext? {
        var rest = input
        for (char in expected) {
            if (rest.isEmpty() || rest.peekNextChar() != char) return null
            rest = rest.peekRemaining()
        }
        return rest
    }
}
