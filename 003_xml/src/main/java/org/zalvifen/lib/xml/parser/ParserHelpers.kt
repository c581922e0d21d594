/*
 * Holds entry points and helpers for running kudzu parsers. parseString fails when input is left
 * over, while parseXmlString builds an XmlParserContext from a source file, checks its size,
 * parses, and turns leftover input, recorded error reports or parser exceptions into
 * XmlParserException failures. The mapping helpers wrap parsers in XmlMappedParser, and the last
 * functions read the context's current position.
 */
package org.zalvifen.lib.xml.parser

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.ParserException

import java.util.concurrent.CancellationException

import org.zalvifen.lib.meta.report.MutableReportList
import org.zalvifen.lib.meta.source.SourcePosition
import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.meta.source.TextSourceFile
import org.zalvifen.lib.xml.dtd.XmlDtd
import org.zalvifen.lib.xml.parser.violation.ValidityViolation
import org.zalvifen.lib.xml.parser.violation.WellFormednessViolation

/**
 * Parses the whole [input], returning the parsed value or the failure as a [Result].
 */
public fun <NodeType : ValueNode<V>, V> Parser<NodeType>.parseString(input: String): Result<V> {
    return kotlin.runCatching {
        val (result, unparsed) = parse(ParserContext.fromString(input, hasErrored = false))
        // Because runCatching is inline, this return leaves parseString at once and skips
        // onFailure; for input "ab" and a parser matching only "a", this failure is the result.
        if (!unparsed.isEmpty()) {
            return Result.failure(ParserException("Remaining input left", this, unparsed))
        } else {
            result.value
        }
    }.onFailure {
        // Cancellation is rethrown rather than kept inside the returned Result.
        if (it is CancellationException) throw it
    }
}

/**
 * Parses [file] as XML, adding the violations found to [reports].
 */
context(reports: MutableReportList)
fun <NodeType : ValueNode<T>, T> Parser<NodeType>.parseXmlString(
    file: TextSourceFile,
    options: XmlParser.Options = XmlParser.Options(),
    implicitDtd: XmlDtd? = null
): Result<T> {
    return kotlin.runCatching {
        val (result, unparsed) = parse(
            XmlParserContext(
                input = file.content,
                fileRef = file.ref,
                options = options,
                implicitDtd = implicitDtd,
                symbolTable = implicitDtd?.symbolTable ?: XmlSymbolTable.EMPTY,
                reports = reports,
            ).also { context ->
                // The size is counted in UTF-8 bytes, before any of the content is parsed.
                context.failFatalIf(file.content.encodeToByteArray().size.toUInt() > options.maxDocumentSize) { sourceRange ->
                    WellFormednessViolation.MaxDocumentSizeExceeded(options.maxDocumentSize, sourceRange)
                }
            }
        )
        // The context that comes back must still be an XML context, since its file reference and
        // position are read below.
        require(unparsed is XmlParserContext)
        if (unparsed.isEmpty()) {
            // Consuming all input is not enough: if any error report was recorded, even during
            // this parse, the result is WellFormedButInvalid, and that violation is returned
            // without being added to reports.
            if (reports.numErrorReports > 0) {
                val violation = ValidityViolation.WellFormedButInvalid(
                    sourceRange = unparsed.currentSourceRange(),
                )
                return Result.failure(XmlParserException(violation, unparsed))
            } else {
                result.value
            }
        } else {
            // This return, like the one above, leaves the function directly and does not pass
            // through fold.
            val violation = WellFormednessViolation.RemainingInputLeft(
                sourceRange = unparsed.currentSourceRange(),
            )
            reports.add(violation)
            return Result.failure(XmlParserException(violation, unparsed))
        }
    }.fold(
        onSuccess = {
            Result.success(it)
        },
        onFailure = {
            when (it) {
                is CancellationException -> throw it
                is ParserException -> {
                    val input = it.input
                    require(input is XmlParserContext)
                    // A ParserException is reported as NoProductionRuleMatched at the position of
                    // the context it carries; throwables other than cancellation are returned
                    // without a report.
                    val violation = WellFormednessViolation.NoProductionRuleMatched(
                        sourceRange = input.currentSourceRange(),
                    )
                    reports.add(violation)
                    Result.failure(XmlParserException(violation, input))
                }

                else -> Result.failure(it)
            }
        }
    )
}

/**
 * Passes false to XmlMappedParser and ignores the range it supplies; the mapped value is paired
 * with the same context, so mapping never moves the input position.
 */
public fun <NodeType : Node, ValueType> Parser<NodeType>.xmlMapValue(
    mapperFunction: XmlParserContext.(NodeType) -> ValueType
): XmlMappedParser<NodeType, ValueType> =
    XmlMappedParser(this, false) { node, range ->
        mapperFunction(this, node) to this
    }

/**
 * Same as xmlMapValue, but passes true and forwards the range, which may be null.
 */
public fun <NodeType : Node, ValueType> Parser<NodeType>.xmlMapValueWithSourceRange(
    mapperFunction: XmlParserContext.(NodeType, SourceRange?) -> ValueType
): XmlMappedParser<NodeType, ValueType> =
    XmlMappedParser(this, true) { node, sourceRange ->
        mapperFunction(this, node, sourceRange) to this
    }

/**
 * Calls [function] from inside another deep-recursive function.
 */
internal suspend fun <T, R, U, S> DeepRecursiveScope<T, R>.callRecursive(function: DeepRecursiveFunction<U, S>, value: U): S =
    function.callRecursive(value)

public fun ParserContext.toDisplayString(): String {
    return this.getSurroundingText(this.sourcePosition)
}

public fun XmlParserContext.currentSourcePosition(): SourcePosition {
    // Only the line number and column are copied into the SourcePosition.
    return SourcePosition(this.sourcePosition.lineNumber, this.sourcePosition.lineColumn)
}

public fun XmlParserContext.currentSourceRange(): SourceRange {
    // The range is built from the file reference and the single current position.
    return SourceRange(
        this.fileRef,
        this.currentSourcePosition(),
    )
}
