package org.zalvifen.lib.xml.dtd

import org.zalvifen.lib.xml.XmlAttributeValue
import org.zalvifen.lib.xml.XmlEncodable

data class XmlAttributeDecl(val forElementName: String,
                            val name: String,
                            val type: Type,
                            val presence: Presence
) : XmlEncodable, XmlDtdMarkup {
    override fun StringBuilder.appendXmlString(options: XmlEncodable.Options,
                                               state: XmlEncodable.State) {
        // For example, "img", "alt", CDATA and REQUIRED give `<!ATTLIST img alt CDATA #REQUIRED>`.
        append("<!ATTLIST ").append(forElementName).append(" ").append(name).append(" ")
            .also {
                // appendXmlString is a member extension, so the type must be brought in as the
                // receiver with `with` before it can append to this builder.
                with(type) { it.appendXmlString(options, state) }
            }.append(" ").also {
                with(presence) { it.appendXmlString(options, state) }
            }.append(">")
    }

    sealed interface Type : XmlEncodable {
        override fun StringBuilder.appendXmlString(options: XmlEncodable.Options,
                                                   state: XmlEncodable.State) {
            // Plain types are written by their Kotlin class name, so each object name must stay
            // spelled exactly as its DTD keyword. Renaming one changes the output.
            when (this@Type) {
                is NOTATION -> append("NOTATION (").append(notationNames.joinToString("|")).append(")")
                is ENUMERATION -> append("(").append(tokens.joinToString("|")).append(")")
                else -> append(this@Type::class.simpleName!!)
            }
        }

        data object CDATA : Type

        data object ID : Type

        data object IDREF : Type

        data object IDREFS : Type

        data object NMTOKEN : Type

        data object NMTOKENS : Type

        /**
         * Tokens are joined with "|" inside parentheses; an empty list writes "()".
         */
        data class ENUMERATION(val tokens: List<String>) : Type {
            constructor(vararg tokens: String) : this(tokens.toList())
        }

        data class NOTATION(val notationNames: List<String>) : Type {
            constructor(vararg notationNames: String) : this(notationNames.toList())
        }

        data object ENTITY : Type

        data object ENTITIES : Type
    }

    sealed interface Presence : XmlEncodable {
        data object REQUIRED : Presence {
            override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
                append("#REQUIRED")
            }
        }

        data class OPTIONAL(val defaultValue: XmlAttributeValue? = null) : Presence {
            override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
                // A default value is written bare, without #IMPLIED. In a DTD that form means the
                // attribute is optional and takes that default.
                defaultValue
                    ?.let { with(it) { appendXmlString(options, state) } }
                    ?: append("#IMPLIED")
            }
        }

        data class FIXED(val value: XmlAttributeValue) : Presence {
            override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
                append("#FIXED ")
                    .let { with(value) { it.appendXmlString(options, state) } }
            }
        }
    }
}
