// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser

/** Immutable input of a parse: reading a char gives the char and a new context after it. */
interface ParserContext {
    val input: String
    val index: Int
    val sourcePosition: SourcePosition

    fun isEmpty(): Boolean
    fun nextChar(): Pair<Char, ParserContext>
    fun peekNextChar(): Char
    fun peekRemaining(): ParserContext
    fun getSurroundingText(position: SourcePosition): String

    companion object {
        fun fromString(input: String, hasErrored: Boolean = false): ParserContext = StringParserContext(input)
    }
}

private data class StringParserContext(
    override val input: String,
    override val index: Int = 0,
    override val sourcePosition: SourcePosition = SourcePosition(),
) : ParserContext {
    override fun isEmpty() = index >= input.length
    override fun peekNextChar() = input[index]
    override fun nextChar(): Pair<Char, ParserContext> =
        peekNextChar().let { it to StringParserContext(input, index + 1, nextPosition(it)) }
    override fun peekRemaining() = nextChar().second
    private fun nextPosition(char: Char) = if (char == '\n') SourcePosition(sourcePosition.lineNumber + 1, 1)
        else sourcePosition.copy(lineColumn = sourcePosition.lineColumn + 1)
    override fun getSurroundingText(position: SourcePosition) = input.lines().getOrElse(position.lineNumber - 1) { "" }
}
