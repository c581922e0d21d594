/*
 * Models one attribute declaration from a DTD, writes it back out as ATTLIST markup, and checks
 * parsed attribute values against a declared type. Serialization starts in XmlAttributeDecl, which
 * hands the same StringBuilder to its Type and then its Presence, so the output follows the order
 * element name, attribute name, type, presence. Validation is separate: validateAttributeValue
 * tests the raw value against the type and, on a mismatch, reportAttributeValueError adds a
 * violation to the context's reports. Only NMTOKEN, NMTOKENS, ENUMERATION and NOTATION values are
 * checked; values of every other type pass without a report.
 */
package org.zalvifen.lib.xml.dtd

import org.zalvifen.lib.parser.matches
import org.zalvifen.lib.xml.XmlAttributeValue
import org.zalvifen.lib.xml.XmlEncodable
import org.zalvifen.lib.xml.XmlSpec
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl.Type
import org.zalvifen.lib.xml.parser.XmlParserContext
import org.zalvifen.lib.xml.parser.currentSourceRange
import org.zalvifen.lib.xml.parser.inferErrorCtx
import org.zalvifen.lib.xml.parser.violation.InvalidAttributeValueViolation
import org.zalvifen.lib.xml.parser.violation.InvalidAttributeValueViolation.FaultSite

data class XmlAttributeDecl(val forElementName: String,
                            val name: String,
                            val type: Type,
                            val presence: Presence
) : XmlEncodable, XmlDtdMarkup {
    override fun StringBuilder.appendXmlString(options: XmlEncodable.Options,
                                               state: XmlEncodable.State) {
        // Example: element "img", attribute "alt", type CDATA and presence REQUIRED give
        // "<!ATTLIST img alt CDATA #REQUIRED>". The also blocks let the type and presence encoders
        // write into this same builder, between the separating spaces.
        append("<!ATTLIST ").append(forElementName).append(" ").append(name).append(" ")
            .also {
                with(type) { it.appendXmlString(options, state) }
            }.append(" ").also {
                with(presence) { it.appendXmlString(options, state) }
            }.append(">")
    }

    sealed interface Type : XmlEncodable {
        override fun StringBuilder.appendXmlString(options: XmlEncodable.Options,
                                                   state: XmlEncodable.State) {
            // Enumerated forms print their list joined by "|", so ENUMERATION("a", "b") gives
            // "(a|b)" and an empty list gives "()". Every other type prints its object's simple
            // class name, so renaming one of these objects changes the keyword that is emitted.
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

        data class ENUMERATION(val tokens: List<String>) : Type {
            /**
             * The varargs are turned into a List, so data-class equality compares the tokens by
             * content.
             */
            constructor(vararg tokens: String) : this(tokens.toList())
        }

        data class NOTATION(val notationNames: List<String>) : Type {
            /**
             * The varargs are turned into a List, so equality compares the notation names by
             * content.
             */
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
                // A default value, when present, is written through its own encoder in place of
                // "#IMPLIED". A null default produces "#IMPLIED".
                defaultValue
                    ?.let { with(it) { appendXmlString(options, state) } }
                    ?: append("#IMPLIED")
            }
        }

        data class FIXED(val value: XmlAttributeValue) : Presence {
            override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
                // Writes "#FIXED " and then the value's own encoding, with the space already
                // included.
                append("#FIXED ")
                    .let { with(value) { it.appendXmlString(options, state) } }
            }
        }
    }
}

internal fun XmlParserContext.validateAttributeValue(
    elementName: String,
    attributeName: String,
    attributeType: Type,
    attributeValue: String,
    faultSite: FaultSite,
) {
    // ENUMERATION and NOTATION use exact, case-sensitive list membership, so an empty list rejects
    // every value. CDATA, ID, IDREF and the other types fall through to else, and nothing is
    // reported for them.
    when (attributeType) {
        is Type.NMTOKEN -> {
            // The value is tested against the pattern held in XmlSpec.nmtoken. A failed match is
            // reported, not thrown.
            if (!(attributeValue matches XmlSpec.nmtoken)) {
                reportAttributeValueError(
                    elementName = elementName,
                    attributeName = attributeName,
                    attributeType = attributeType,
                    attributeValue = attributeValue,
                    faultSite = faultSite,
                )
            }
        }

        is Type.NMTOKENS -> {
            if (!(attributeValue matches XmlSpec.nmtokens)) {
                reportAttributeValueError(
                    elementName = elementName,
                    attributeName = attributeName,
                    attributeType = attributeType,
                    attributeValue = attributeValue,
                    faultSite = faultSite,
                )
            }
        }

        is Type.ENUMERATION -> {
            if (!(attributeValue in attributeType.tokens)) {
                reportAttributeValueError(
                    elementName = elementName,
                    attributeName = attributeName,
                    attributeType = attributeType,
                    attributeValue = attributeValue,
                    faultSite = faultSite,
                )
            }
        }

        is Type.NOTATION -> {
            if (!(attributeValue in attributeType.notationNames)) {
                reportAttributeValueError(
                    elementName = elementName,
                    attributeName = attributeName,
                    attributeType = attributeType,
                    attributeValue = attributeValue,
                    faultSite = faultSite,
                )
            }
        }

        else -> Unit
    }
}

/**
 * Adds the violation to reports instead of throwing, so parsing and further checks go on. The
 * source range is read from the context at the moment of the call, so it reflects the parser's
 * position at that point.
 */
private fun XmlParserContext.reportAttributeValueError(
    elementName: String,
    attributeName: String,
    attributeType: Type,
    attributeValue: String,
    faultSite: FaultSite,
) {
    reports += InvalidAttributeValueViolation.NormalAttr(
        elementName = elementName,
        attributeName = attributeName,
        type = attributeType,
        rawValue = attributeValue,
        faultSite = faultSite,
        sourceRange = inferErrorCtx().currentSourceRange(),
    )
}
