package org.zalvifen.lib.parser

import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.SourcePosition

/**
 * A parser context over an input held in memory. Subclasses give the input, the index and the
 * position of the next char, and how to move to another index; reading chars tracks line and
 * column, a newline moving to the next line.
 */
abstract class InMemoryParserContext<Self : InMemoryParserContext<Self>> : ParserContext {
    abstract override val input: String
    abstract override val index: Int
    abstract override val sourcePosition: SourcePosition

    abstract fun withNewPosition(index: Int, sourcePosition: SourcePosition): Self

    override fun isEmpty(): Boolean = index >= input.length

    override fun peekNextChar(): Char = input[index]

    override fun nextChar(): Pair<Char, Self> {
        val char = peekNextChar()
        val position = when (char) {
            '\n' -> SourcePosition(sourcePosition.lineNumber + 1, 1)
            else -> SourcePosition(sourcePosition.lineNumber, sourcePosition.lineColumn + 1)
        }
        return char to withNewPosition(index + 1, position)
    }

    override fun peekRemaining(): Self = nextChar().second

    /**
     * The line at [position], with a caret under its column.
     */
    override fun getSurroundingText(position: SourcePosition): String {
        val line = input.lines().getOrElse(position.lineNumber - 1) { "" }
        return line + "\n" + " ".repeat((position.lineColumn - 1).coerceAtLeast(0)) + "^"
    }
}
