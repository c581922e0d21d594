/*
 * Writes a DTD's declarations, held in an XmlSymbolTable, as markup text through the XmlEncodable
 * extension appendXmlString. The of factory builds the symbol table from loose markup items.
 * Encoding then walks the table's maps group by group and hands each declaration to its own
 * appendXmlString with the same options and state. rootElementName is stored but never written by
 * this encoder.
 */
package org.zalvifen.lib.xml.dtd

import org.zalvifen.lib.xml.XmlEncodable
import org.zalvifen.lib.xml.appendIndent
import org.zalvifen.lib.xml.parser.XmlSymbolTable
import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State

public data class XmlDtd(
    val rootElementName: String? = null,
    val symbolTable: XmlSymbolTable,
) : XmlEncodable {
    public companion object {
        public fun of(rootElementName: String?, vararg markup: XmlDtdMarkup): XmlDtd {
            return XmlDtd(
                rootElementName = rootElementName,
                symbolTable = XmlSymbolTable.of(*markup),
            )
        }
    }

    /**
     * Groups come out in a fixed order: parameter entities, general entities, notations, then
     * elements. Each declaration gets an indent prefix and ends with a newline, so an empty table
     * appends nothing.
     */
    override fun StringBuilder.appendXmlString(options: Options, state: State) {
        for (entityDecl in symbolTable.declaredParameterEntities.values) {
            appendIndent(options, state)
            with(entityDecl) { appendXmlString(options, state) }
            append('\n')
        }

        for (entityDecl in symbolTable.declaredGeneralEntities.values) {
            appendIndent(options, state)
            with(entityDecl) { appendXmlString(options, state) }
            append('\n')
        }

        for (notationDecl in symbolTable.declaredNotations.values) {
            appendIndent(options, state)
            with(notationDecl) { appendXmlString(options, state) }
            append('\n')
        }

        for (elemDecl in symbolTable.declaredElements.values) {
            appendIndent(options, state)
            with(elemDecl) { appendXmlString(options, state) }
            append('\n')

            // Attribute declarations are looked up by element name and written right after that
            // element. A name with no entry yields null and skips the block.
            symbolTable.declaredAttributes[elemDecl.name]?.values?.forEach { attrDecl ->
                appendIndent(options, state)
                with(attrDecl) { appendXmlString(options, state) }
                append('\n')
            }
        }
    }
}
