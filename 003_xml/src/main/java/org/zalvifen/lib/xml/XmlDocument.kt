/*
 * Writes a whole document: the meta part, a newline, an optional DOCTYPE built from the DTD, and
 * then the root element. The root element is always written in element-tree mode, so its content
 * uses the indented layout.
 */
package org.zalvifen.lib.xml

import org.zalvifen.lib.xml.dtd.XmlDtd
import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State

data class XmlDocument(
    val meta: XmlMeta,
    val dtd: XmlDtd,
    val rootElement: XmlElement,
) : XmlEncodable {
    override fun StringBuilder.appendXmlString(
        options: Options,
        state: State
    ) {
        with(meta) {
            appendXmlString(options, state)
        }
        append('\n')
        // The DOCTYPE line is left out entirely when the DTD has no root element name, and the
        // bracketed subset is added only when the symbol table has entries.
        if (dtd.rootElementName != null) {
            append("<!DOCTYPE")
            append(" ")
            append(dtd.rootElementName)
            if (!dtd.symbolTable.isEmpty()) {
                append(" ")
                append("[")
                append('\n')
                with(dtd) {
                    // The DTD body is written one indent level deeper; a newline follows "[" but
                    // none is added before "]".
                    appendXmlString(options, state.withIndentIncreased())
                }
                append("]")
            }
            append(">")
            append('\n')
        }
        appendIndent(
            options = options,
            state = state
        )
        with(rootElement) {
            // Turning on tree mode makes nested XmlContent pick its indented layout.
            appendXmlString(options, state.copy(isElementTreeMode = true))
        }
        append('\n')
    }
}
