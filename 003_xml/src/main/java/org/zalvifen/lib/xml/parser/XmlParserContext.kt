package org.zalvifen.lib.xml.parser

import com.copperleaf.kudzu.parser.SourcePosition
import org.zalvifen.lib.meta.report.MutableReportList
import org.zalvifen.lib.meta.source.SourceFileRef
import org.zalvifen.lib.parser.InMemoryParserContext
import org.zalvifen.lib.xml.XmlSpec
import org.zalvifen.lib.xml.dtd.XmlDtd
import org.zalvifen.lib.xml.dtd.XmlGeneralEntityDecl
import org.zalvifen.lib.xml.dtd.XmlParameterEntityDecl
import org.zalvifen.lib.xml.parser.violation.WellFormednessViolation

data class XmlParserContext(
    override val input: String,
    internal val fileRef: SourceFileRef,
    internal val options: XmlParser.Options,
    override val index: Int = 0,
    private val expandedSize: UInt = 0u,
    private val entityGraph: EntityGraph = EntityGraph.EMPTY,
    internal val implicitDtd: XmlDtd? = null,
    internal val symbolTable: XmlSymbolTable = XmlSymbolTable.EMPTY,
    override val sourcePosition: SourcePosition = SourcePosition(),
    internal val reports: MutableReportList,
    internal val errorCtx: XmlParserContext? = null
) : InMemoryParserContext<XmlParserContext>() {

    /**
     * The entities whose replacement texts enclose the current reference, outermost first, with
     * the index where each text ends.
     */
    data class EntityGraph(val nodes: List<String>, val nodeEnds: List<Int>) {
        /** The outermost end, or -1 with no chain. */
        val validUntilIndex: Int get() = nodeEnds.firstOrNull() ?: -1
        fun isValidFor(index: Int) = index < validUntilIndex
        /**
         * A chain whose newest name repeats an enclosing one is reported as infinite recursion.
         */
        fun isRing() = (nodes.size >= 2) && (nodes.last() in nodes.dropLast(1))
        override fun toString(): String = nodes.joinToString("->")

        companion object {
            // A limit of -1 makes isValidFor false for every non-negative index, so the first
            // reference starts a fresh chain.
            internal val EMPTY = EntityGraph(emptyList(), emptyList())
        }
    }

    /**
     * If, at the next char, there is an Entity Reference, then replace it
     * If the entity reference is recursive, throw exception
     * If the entity reference exceeds the max expansion size, throw exception
     * This function needs to be recursively called to do nested expansions (G.E. <!ENTITY x "&y;"> <!ENTITY y "a"> x expands to a)
     * After expanding an entity reference, remaining should contain the expanded context
     */
    internal fun withNextEntityExpanded(kindToExpand: EntityKind): XmlParserContext {
        if (isEmpty() || peekNextChar() != kindToExpand.startDelimiter) {
            // terminal case -- no more to expand
            return this
        }

        var currRemaining = peekRemaining()
        val refNameBuilder = StringBuilder()
        var isTerminated = false
        while (!currRemaining.isEmpty()) {
            val (nextChar, nextRemaining) = currRemaining.nextChar()
            currRemaining = nextRemaining
            if (kindToExpand == EntityKind.GENERAL) {
                // We ran into a char ref, so we should not try to expand as this may be valid context
                if (refNameBuilder.isEmpty() && nextChar == '#') {
                    return this
                }
            }
            if (nextChar == kindToExpand.endDelimiter) {
                isTerminated = true
                break
            }
            refNameBuilder.append(nextChar)
        }

        // A reference that the input ends before closing is invalid, whatever its name.
        val refName = XmlSpec.name.parseString(refNameBuilder.toString()).mapCatching { name ->
            check(isTerminated) { "Missing '${kindToExpand.endDelimiter}'" }
            name
        }.onFailure { cause ->
            val ctx = inferErrorCtx()
            val sourceRange = ctx.currentSourceRange()
            val violation = when (kindToExpand) {
                EntityKind.GENERAL -> WellFormednessViolation.InvalidGeneralEntityRef(refNameBuilder.toString(), sourceRange, cause)
                EntityKind.PARAMETER -> WellFormednessViolation.InvalidParameterEntityRef(refNameBuilder.toString(), sourceRange, cause)
            }
            reports.add(violation)
            throw XmlParserException(violation, ctx)
        }.getOrThrow()

        val replacementText = when (kindToExpand) {
            EntityKind.GENERAL -> {
                val entity = symbolTable.getGeneralEntity(refName, this)
                require(entity is XmlGeneralEntityDecl.Internal)
                entity.value
            }

            EntityKind.PARAMETER -> {
                val entity = symbolTable.getParameterEntity(refName, this)
                require(entity is XmlParameterEntityDecl.Internal)
                entity.value
            }
        }.text

        // Before validUntilIndex the reference lies inside the previous expansion's text, so it
        // extends that chain, less the entities whose text ends before it. The ends shift by the
        // replacement length minus the reference length: end 10, "&ab;" replaced by "xyz" gives
        // 10 - 2 - 2 + 3 = 9.
        val newEntityGraph = if (entityGraph.isValidFor(index)) {
            val open = entityGraph.nodeEnds.indices.filter { entityGraph.nodeEnds[it] > index }
            val nodeEnds = open.map { entityGraph.nodeEnds[it] - /* prefix */ 2 - /* name */ refName.length + replacementText.length }
            EntityGraph(open.map { entityGraph.nodes[it] } + refName, nodeEnds + (index + replacementText.length))
        } else {
            // Outside any earlier expansion a new chain starts, covering exactly the replacement
            // text.
            EntityGraph(listOf(refName), listOf(index + replacementText.length))
        }

        failFatalIf(newEntityGraph.isRing()) { sourceRange ->
            WellFormednessViolation.InfiniteEntityRecursion(newEntityGraph.toString(), sourceRange)
        }

        // Counts every replacement made through this context's copies, nested ones included.
        val newExpandedSize = expandedSize + replacementText.length.toUInt()

        failFatalIf(
            newExpandedSize > options.maxExpansionSize
        ) { sourceRange -> WellFormednessViolation.MaxExpansionSizeExceeded(options.maxExpansionSize, sourceRange) }

        // The reference spans the start delimiter, the name and the end delimiter, hence 2 plus
        // the name length. Recursing checks the new text at the same index for nested references.
        return copy(
            input = input.replaceRange(index..<index + /* prefix */ 2 + refName.length, replacementText)
                .toString(),
            expandedSize = newExpandedSize,
            entityGraph = newEntityGraph
        ).withNextEntityExpanded(kindToExpand)

    }

    override fun withNewPosition(index: Int, sourcePosition: SourcePosition) =
            copy(
                index = index,
                sourcePosition = sourcePosition
            )

    override fun toString(): String = "XmlParserContextImpl($sourcePosition)"
}
