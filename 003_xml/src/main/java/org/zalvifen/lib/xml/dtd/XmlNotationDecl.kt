/*
 * Writes a DTD notation declaration: `<!NOTATION`, the name, a space, the identifier's own
 * encoding using the same options and state, then `>`.
 */
package org.zalvifen.lib.xml.dtd

import org.zalvifen.lib.xml.XmlEncodable
import org.zalvifen.lib.xml.XmlIdentifier

public data class XmlNotationDecl(val name: String, val identifier: XmlIdentifier) : XmlEncodable, XmlDtdMarkup {
    override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
        append("<!NOTATION ")
        append(name)
        append(" ")
        with(this@XmlNotationDecl.identifier) { appendXmlString(options, state) }
        append(">")
    }
}
