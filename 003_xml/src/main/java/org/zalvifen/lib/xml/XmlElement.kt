/*
 * Writes an element as '<name', each attribute after one space, then either '/>' or '>' plus its
 * content and '</name>'. Attributes and content encode themselves with the same options and
 * unchanged state.
 */
package org.zalvifen.lib.xml

import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State

public data class XmlElement(
    public val name: String,
    public val attributes: Map<String, XmlAttribute> = emptyMap(),
    public val content: XmlContent,
    override val sourceRange: SourceRange? = null,
) : XmlContent.Partial, XmlEncodable, XmlLocatable {

    override fun StringBuilder.appendXmlString(options: Options, state: State) {
        append('<').append(name)

        for (attr in attributes.values) {
            append(' ')
            with(attr) { appendXmlString(options, state) }
        }

        // Content with no partials gives the self-closing form, e.g. name "br" gives "<br/>".
        if (content.partials.isEmpty()) {
            append("/>")
            // empty element tag. this is the same as <name></name>
        } else {
            append('>')
            with(content) { appendXmlString(options, state) }
            append("</").append(name).append('>')
        }
    }
}
