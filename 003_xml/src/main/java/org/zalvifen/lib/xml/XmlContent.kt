/*
 * Holds an element's ordered child partials, checks them against an element declaration and writes
 * them back out as XML. validatedWith matches the children to the declared content spec. Each
 * mismatch is added to the parser context's reports instead of being thrown, and a new XmlContent
 * is returned. appendXmlString picks a layout: in element-tree mode, a single text child is
 * written inline and children that are not text go on indented lines. Any other content is written
 * as is. CharData is the text partial, and it carries a flag marking text that is whitespace only.
 */
package org.zalvifen.lib.xml

import org.zalvifen.lib.xml.dtd.XmlContentSpec
import org.zalvifen.lib.xml.dtd.XmlElementDecl
import org.zalvifen.lib.xml.parser.XmlParserContext
import org.zalvifen.lib.xml.parser.currentSourceRange
import org.zalvifen.lib.xml.parser.inferErrorCtx
import org.zalvifen.lib.xml.parser.violation.ValidityViolation
import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State

data class XmlContent(
    val partials: List<Partial>,
) : XmlEncodable {

    internal fun validatedWith(
        decl: XmlElementDecl,
        ctx: XmlParserContext
    ): XmlContent {
        // Validation never stops on a violation; every branch still yields a partial list, and
        // only the ELEMENT_CONTENT branch removes anything.
        val content = when(decl.contentSpec) {
            is XmlContentSpec.EMPTY -> {
                // Only one report is added, for the first partial, even when several partials are
                // present.
                if (partials.isNotEmpty()) {
                    ValidityViolation.InvalidElementContent(
                        elementDeclName = decl.name,
                        invalidPartial = partials.first(),
                        sourceRange = ctx.inferErrorCtx().currentSourceRange()
                    ).let(ctx.reports::add)
                }
                partials
            }

            is XmlContentSpec.ANY -> partials
            is XmlContentSpec.MIXED_CONTENT -> partials.map { partial ->
                if (partial is XmlElement && partial.name !in decl.contentSpec.elementNames) {
                    ValidityViolation.InvalidElementContent(
                        elementDeclName = decl.name,
                        invalidPartial = partial,
                        sourceRange = ctx.inferErrorCtx().currentSourceRange()
                    ).let(ctx.reports::add)
                }
                partial
            }
            is XmlContentSpec.ELEMENT_CONTENT -> partials.mapNotNull { partial ->
                when {
                    // Whitespace-only text between child elements, such as newlines and
                    // indentation, is dropped from the returned content.
                    partial is CharData && partial.isWhitespaceOnly -> null
                    // Non-blank text and CDATA are reported but still kept in the result.
                    partial is CharData -> ValidityViolation.InvalidElementContent(
                        elementDeclName = decl.name,
                        invalidPartial = partial,
                        sourceRange = ctx.inferErrorCtx().currentSourceRange()
                    ).let { report -> ctx.reports.add(report); partial }
                    partial is XmlCDATASection -> ValidityViolation.InvalidElementContent(
                        elementDeclName = decl.name,
                        invalidPartial = partial,
                        sourceRange = ctx.inferErrorCtx().currentSourceRange()
                    ).let { report -> ctx.reports.add(report); partial }
                    else -> partial
                }
            }
        }
        return XmlContent(
            partials = content
        )
    }

    override fun StringBuilder.appendXmlString(
        options: Options,
        state: State
    ) {
        // A lone text child stays inline, so the element comes out as <a>hi</a> rather than spread
        // over three lines.
        if (state.isElementTreeMode && partials.size == 1 && partials.first() is CharData) {
            with(partials.first()) {
                appendXmlString(options, state)
            }
            return
        }
        // Only non-text children: put each on its own indented line
        if (state.isElementTreeMode && partials.none { it is CharData && !it.isWhitespaceOnly }) {
            // An empty partial list also reaches this branch and writes just this newline plus the
            // parent's indent.
            append('\n')
            val elemState = state.withIndentIncreased()
            partials.forEach { partial ->
                if (partial is CharData && partial.isWhitespaceOnly) {
                    // Whitespace-only text is skipped because the layout supplies its own newlines
                    // and indentation.
                    return@forEach
                }
                appendIndent(options, elemState)
                with(partial) {
                    appendXmlString(options, elemState)
                }
                append('\n')
            }
            // The parent's indent lets whatever follows start at the parent's level.
            appendIndent(options, state)
        } else {
            // Mixed text, or output outside tree mode, is written exactly as stored, with no added
            // whitespace.
            partials.forEach { partial ->
                with(partial) {
                    appendXmlString(options, state)
                }
            }
        }
    }

    sealed interface Partial : XmlEncodable

    data class CharData(
        val text: String,
        val isWhitespaceOnly: Boolean,
    ) : Partial {
        /**
         * The result counts as whitespace only when both sides are, so "  " combined with "x"
         * gives false.
         */
        fun combinedWith(other: CharData) = CharData(
            text = text + other.text,
            isWhitespaceOnly = isWhitespaceOnly && other.isWhitespaceOnly,
        )

        override fun StringBuilder.appendXmlString(
            options: Options,
            state: State
        ) {
            // The whitespace flag has no effect on output; the text always goes through
            // encodeToXmlString.
            append(text.encodeToXmlString())
        }
    }

    companion object {
        val EMPTY = XmlContent(emptyList())
        fun of(vararg partial: Partial) = XmlContent(partial.toList())
    }
}
