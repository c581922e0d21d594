/*
 * Writes DTD parameter entity declarations, which differ from general ones only by the `% ` after
 * `<!ENTITY`. Internal writes its entity value's encoding and External writes its external
 * identifier's encoding; both pass the caller's options and state through unchanged.
 */
package org.zalvifen.lib.xml.dtd

import org.zalvifen.lib.xml.XmlEncodable
import org.zalvifen.lib.xml.XmlEntityValue
import org.zalvifen.lib.xml.XmlIdentifier

public sealed interface XmlParameterEntityDecl : XmlEntityDecl {

    public data class Internal(
        override val name: String,
        val value: XmlEntityValue,
    ) : XmlParameterEntityDecl {

        override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
            // The space after `%` matters, because `<!ENTITY %name` would read as a parameter
            // entity reference rather than a declaration.
            append("<!ENTITY % ")
            append(name)
            append(" ")
            with(value) { appendXmlString(options, state) }
            append(">")
        }

    }

    public data class External(
        override val name: String,
        val externalId: XmlIdentifier.External,
    ) : XmlParameterEntityDecl {

        override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
            append("<!ENTITY % ")
            append(name)
            append(" ")
            with(externalId) { appendXmlString(options, state) }
            append(">")
        }

    }

}
