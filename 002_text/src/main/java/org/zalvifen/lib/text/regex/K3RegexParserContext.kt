/*
 * Immutable parser state for regex syntax, holding the input, the current index and source
 * position, the marker pool, the variable resolver and a capturing-group counter. withNewPosition
 * produces a copy with only the position changed.
 */
package org.zalvifen.lib.text.regex

import com.copperleaf.kudzu.parser.SourcePosition

import java.util.concurrent.atomic.AtomicInteger

import org.zalvifen.lib.parser.InMemoryParserContext
import org.zalvifen.lib.text.K3MutableMarkerPool
import org.zalvifen.lib.text.variable.K3VariableResolver

/**
 * @param input characters to consume
 */
internal data class K3RegexParserContext(
    override val input: String,
    override val index: Int = 0,
    override val sourcePosition: SourcePosition = SourcePosition(),
    val markerPool: K3MutableMarkerPool,
    val variableResolver: K3VariableResolver,
    val capturingGroupCounter: AtomicInteger = AtomicInteger(1),
) : InMemoryParserContext<K3RegexParserContext>() {

    /**
     * The data-class copy keeps the same counter instance, so group numbers keep rising from 1
     * across every position of one parse.
     */
    override fun withNewPosition(index: Int, sourcePosition: SourcePosition): K3RegexParserContext =
        copy(index = index, sourcePosition = sourcePosition)
}
