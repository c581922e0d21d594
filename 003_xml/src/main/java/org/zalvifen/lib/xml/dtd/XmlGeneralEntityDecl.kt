package org.zalvifen.lib.xml.dtd

import org.zalvifen.lib.xml.XmlEncodable
import org.zalvifen.lib.xml.XmlEntityValue
import org.zalvifen.lib.xml.XmlIdentifier

/**
 * Sealed, so every general entity declaration is one of the nested variants and a when over them
 * needs no else branch.
 */
public sealed interface XmlGeneralEntityDecl : XmlEntityDecl {

    /**
     * Internal representation of a [general entity declaration][XmlGeneralEntityDecl]
     *
     * @param name of the entity in the declaration
     * @param value of the entity withing the declaration
     */
    public data class Internal(
        override val name: String,
        val value: XmlEntityValue,
    ) : XmlGeneralEntityDecl {

        override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
            // Unlike a parameter entity, no "%" follows the keyword: name "a" gives <!ENTITY a,
            // then the value, then ">". The name is written as is, unchecked.
            append("<!ENTITY ")
            append(name)
            append(" ")
            with(value) { appendXmlString(options, state) }
            append(">")
        }

    }

    public data class External(
        override val name: String,
        val externalId: XmlIdentifier.External,
    ) : XmlGeneralEntityDecl {

        override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
            append("<!ENTITY ")
            append(name)
            append(" ")
            with(externalId) { appendXmlString(options, state) }
            append(">")
        }

    }

    public data class ExternalUnparsed(
        override val name: String,
        val externalId: XmlIdentifier.External,
        val notationRef: String,
    ) : XmlGeneralEntityDecl {

        override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
            // The notation name follows the external identifier: <!ENTITY a SYSTEM "a.gif" NDATA gif>.
            append("<!ENTITY ")
            append(name)
            append(" ")
            with(externalId) { appendXmlString(options, state) }
            append(" NDATA ")
            append(notationRef)
            append(">")
        }

    }

}
