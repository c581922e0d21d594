/*
 * Encodes one element type declaration as <!ELEMENT name spec> and leaves the spec text to
 * XmlContentSpec, which is EMPTY when none is given.
 */
package org.zalvifen.lib.xml.dtd

import org.zalvifen.lib.xml.XmlEncodable

public data class XmlElementDecl(
    val name: String,
    val contentSpec: XmlContentSpec = XmlContentSpec.EMPTY,
) : XmlEncodable, XmlDtdMarkup {

    override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
        append("<!ELEMENT ")
        append(name)
        append(" ")
        with(contentSpec) { appendXmlString(options, state) }
        append(">")
    }
}
