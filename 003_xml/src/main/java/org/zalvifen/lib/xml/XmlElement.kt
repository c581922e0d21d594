package org.zalvifen.lib.xml

import org.zalvifen.lib.meta.source.SourceRange

public data class XmlElement(
    public val name: String,
    public val attributes: Map<String, XmlAttribute> = emptyMap(),
    public val content: XmlContent,
    override val sourceRange: SourceRange? = null,
) : XmlContent.Partial, XmlEncodable, XmlLocatable {

    override fun appendXmlString(b: StringBuilder, options: Options, state: State) {
        b.append('<').append(name)

        // Attributes follow the map's iteration order, each preceded by one space.
        for (attr in attributes.values) {
            b.append(' ')
            attr.appendXmlString(b, options, state)
        }

        // With no partials, the self-closing form is written, equivalent to an empty start and end
        // tag pair.
        if (content.partials.isEmpty()) {
            b.append("/>")
            // empty element tag. this is the same as <name></name>
        } else {
            b.append('>')
            content.appendXmlString(b, options, state)
            b.append("</").append(name).append('>')
        }
    }
}
