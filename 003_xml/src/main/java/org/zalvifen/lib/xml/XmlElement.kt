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
        val b = this
        b.append('<').append(name)

        // Attributes follow the map's iteration order, each preceded by one space.
        for (attr in attributes.values) {
            b.append(' ')
            with(attr) { b.appendXmlString(options, state) }
        }

        // With no partials, the self-closing form is written, equivalent to an empty start and end
        // tag pair.
        if (content.partials.isEmpty()) {
            b.append("/>")
            // empty element tag. this is the same as <name></name>
        } else {
            b.append('>')
            with(content) { b.appendXmlString(options, state) }
            b.append("</").append(name).append('>')
        }
    }
}
