/*
 * Helpers build a violation from the current source range of the error context (errorCtx if set,
 * else the receiver) and append it to the receiver's reports; fatal ones are also thrown.
 */
package org.zalvifen.lib.xml.parser

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.xml.parser.violation.Violation

/** Returns the dedicated error context if one is set, otherwise this context. */
fun XmlParserContext.inferErrorCtx(): XmlParserContext = this.errorCtx ?: this

@OptIn(ExperimentalContracts::class)
inline fun XmlParserContext.failFatalIf(
    value: Boolean,
    noinline lazyFatal: (SourceRange) -> Violation.Fatal
) {
    // Lets the compiler treat value as false in the caller's code after this call returns.
    contract { returns() implies !value }
    if (value) {
        failFatal(lazyFatal)
    }
}

fun XmlParserContext.failFatal(block: (SourceRange) -> Violation.Fatal): Nothing {
    val errorCtx: XmlParserContext = this.inferErrorCtx()

    val sourceRange: SourceRange = errorCtx.currentSourceRange()
    val violation: Violation.Fatal = block(sourceRange)

    // Added to reports before the throw, so the violation is still recorded if the exception is
    // caught.
    this.reports += violation

    throw XmlParserException(violation, errorCtx)
}

@Suppress("unused")
fun XmlParserContext.reportError(block: (SourceRange) -> Violation.Error) {
    val errorCtx: XmlParserContext = this.inferErrorCtx()

    val sourceRange: SourceRange = errorCtx.currentSourceRange()

    this.reports += block(sourceRange)
}

@Suppress("unused")
fun XmlParserContext.reportWarning(block: (SourceRange) -> Violation.Warning) {
    val errorCtx = this.inferErrorCtx()

    val sourceRange = errorCtx.currentSourceRange()

    this.reports += block(sourceRange)
}
